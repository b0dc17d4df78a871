/*
 * Declares Room queries for favorites and watch history, both keyed by streamId and listed newest
 * first. Inserts replace any row with the same streamId, so adding an existing item again
 * refreshes it, while updates and deletes by id do nothing when the id is absent.
 */
package com.belletia.app.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

// ── DAO ───────────────────────────────────────────────────
@Dao
interface IPTVDao {
    // Favoris
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun getAllFavorites(): List<FavoriteEntity>

    @Query("SELECT * FROM favorites WHERE type = :type ORDER BY addedAt DESC")
    fun getFavoritesByType(type: String): List<FavoriteEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :streamId)")
    fun isFavorite(streamId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addFavorite(fav: FavoriteEntity)

    /**
     * Deletion matches on the primary key streamId only, so the other fields of fav need not match
     * the stored row.
     */
    @Delete
    fun removeFavorite(fav: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE streamId = :streamId")
    fun removeFavoriteById(streamId: String)

    // Historique
    @Query("SELECT * FROM history ORDER BY lastWatched DESC LIMIT :limit")
    fun getRecentHistory(limit: Int = 50): List<HistoryEntity>

    @Query("SELECT * FROM history WHERE type = :type ORDER BY lastWatched DESC LIMIT :limit")
    fun getHistoryByType(type: String, limit: Int = 50): List<HistoryEntity>

    /**
     * Returns null when no history row exists for streamId.
     */
    @Query("SELECT lastPosition FROM history WHERE streamId = :streamId LIMIT 1")
    fun getLastPosition(streamId: String): Long?

    @Query("SELECT EXISTS(SELECT 1 FROM history WHERE streamId = :streamId)")
    fun hasHistory(streamId: String): Boolean

    /**
     * REPLACE overwrites the whole row, so watchCount and lastPosition take the passed values
     * rather than being kept or incremented.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addHistory(entry: HistoryEntity)

    @Query("UPDATE history SET lastPosition = :position WHERE streamId = :streamId")
    fun updateHistoryPosition(streamId: String, position: Long)

    @Query("UPDATE history SET lastWatched = :time WHERE streamId = :streamId")
    fun updateHistoryTimestamp(streamId: String, time: Long = System.currentTimeMillis())

    /**
     * Removes every history row, while favorites are left unaffected.
     */
    @Query("DELETE FROM history")
    fun clearHistory()

    @Query("DELETE FROM history WHERE streamId = :streamId")
    fun removeHistoryById(streamId: String)
}
