/*
 * Provides one process-wide Room database over the favorites and history tables, reached through
 * get(), which hands out IPTVDao.
 */
package com.belletia.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [FavoriteEntity::class, HistoryEntity::class],
    version  = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun iptvDao(): IPTVDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The volatile read skips the lock once built, and the second check inside synchronized
         * stops two threads from each building a database.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "belletia_db"
            )
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
            .also { INSTANCE = it }
        }
    }
}
