package com.belletia.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Historique (Backlog / Continuer) ─────────────────────
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val streamUrl: String,
    val streamIcon: String = "",
    val type: String = "live",
    val containerExtension: String = "",
    val seriesId: String = "",
    val lastWatched: Long = System.currentTimeMillis(),
    val watchCount: Int = 1,
    val lastPosition: Long = 0L // Position de lecture (Reprendre)
)
