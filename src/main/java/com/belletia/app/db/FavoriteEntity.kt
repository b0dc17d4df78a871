package com.belletia.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Favoris ───────────────────────────────────────────────
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val streamUrl: String,
    val streamIcon: String = "",
    val type: String = "live",
    val categoryId: String = "",
    val containerExtension: String = "",
    val seriesId: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
