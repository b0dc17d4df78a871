/*
 * Builds a backup of the app's state as pretty-printed JSON and restores it again: server profiles
 * from SmartEngine, favorites and history from the database DAO, and the ParentalManager settings.
 * saveBackupToFile writes createBackup's output into a "backups" folder under the app's external
 * files directory. listBackups lists that folder newest first. restoreFromFile reads one file and
 * passes its text to restoreBackup. Save, restore and file restore catch every exception and
 * report failure as null or false instead of throwing.
 */
package com.belletia.app.utils

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.FavoriteEntity
import com.belletia.app.db.HistoryEntity
import com.belletia.app.engine.ServerProfile
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.parental.ParentalManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gerenciador de backup/restore para TVCentral.
 * Exporta configurações completas em JSON.
 */
class BackupManager(private val context: Context) {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Each list is stored as an already-encoded JSON string, so a backup is JSON holding escaped
     * JSON, and restore has to parse twice. An empty string makes restore skip that section.
     */
    data class BackupData(
        val version: Int = 1,
        val appName: String = "TvCentral",
        val createdAt: Long = System.currentTimeMillis(),
        val servers: String = "",        // JSON array
        val favorites: String = "",       // JSON array
        val history: String = "",         // JSON array
        val parentalEnabled: Boolean = false,
        val blockedCategories: String = "", // JSON array de strings
        val autoLockMinutes: Int = 30,
        val lockOnStart: Boolean = true,
        val lockSettings: Boolean = true
    )

    /** Cria backup completo em JSON */
    fun createBackup(): String {
        val engine = SmartEngine.get(context)
        engine.loadServers()
        val db = AppDatabase.get(context)
        val dao = db.iptvDao()
        val pm = ParentalManager.get(context)

        val backup = BackupData(
            servers = gson.toJson(engine.getServers()),
            favorites = gson.toJson(dao.getAllFavorites()),
            history = gson.toJson(dao.getRecentHistory(500)),
            parentalEnabled = pm.isEnabled(),
            blockedCategories = gson.toJson(pm.getBlockedCategories()),
            autoLockMinutes = pm.getAutoLockMinutes(),
            lockOnStart = pm.shouldLockOnStart(),
            lockSettings = pm.shouldLockSettings()
        )

        return gson.toJson(backup)
    }

    /** Salva backup em arquivo */
    fun saveBackupToFile(): String? {
        return try {
            val json = createBackup()
            // Names come out as tvcentral_backup_yyyyMMdd_HHmmss.json, so two saves within the
            // same second produce the same name, and the later write replaces the earlier file.
            val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "tvcentral_backup_$dateStr.json"

            val dir = File(context.getExternalFilesDir(null), "backups")
            if (!dir.exists()) dir.mkdirs()

            val file = File(dir, filename)
            file.writeText(json)

            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /** Restaura backup de JSON */
    fun restoreBackup(json: String): Boolean {
        return try {
            val backup = gson.fromJson(json, BackupData::class.java)
            // A backup whose appName is not exactly TvCentral returns false before any data is
            // touched.
            if (backup.appName != "TvCentral") return false

            // Restaurar servidores (substitui todos os existentes)
            if (backup.servers.isNotEmpty()) {
                val engine = SmartEngine.get(context)
                val servers: List<ServerProfile> =
                    gson.fromJson(backup.servers, object : TypeToken<List<ServerProfile>>() {}.type)
                // Every current server is removed before the backup's servers are added, so
                // servers that exist only on the device are lost.
                engine.getServers().forEach { engine.removeServer(it.id) }
                servers.forEach { engine.addServer(it) }
            }

            // Restaurar favoritos
            if (backup.favorites.isNotEmpty()) {
                val db = AppDatabase.get(context)
                val dao = db.iptvDao()
                val favs: List<FavoriteEntity> =
                    gson.fromJson(backup.favorites, object : TypeToken<List<FavoriteEntity>>() {}.type)
                // Favorites, and history below, are added on top of the existing rows rather than
                // replacing them; how duplicates behave depends on the DAO.
                favs.forEach { dao.addFavorite(it) }
            }

            // Restaurar histórico
            if (backup.history.isNotEmpty()) {
                val db = AppDatabase.get(context)
                val dao = db.iptvDao()
                val history: List<HistoryEntity> =
                    gson.fromJson(backup.history, object : TypeToken<List<HistoryEntity>>() {}.type)
                history.forEach { dao.addHistory(it) }
            }

            // Restaurar parental
            val pm = ParentalManager.get(context)
            pm.setEnabled(backup.parentalEnabled)
            pm.setAutoLockMinutes(backup.autoLockMinutes)
            pm.setLockOnStart(backup.lockOnStart)
            pm.setLockSettings(backup.lockSettings)
            if (backup.blockedCategories.isNotEmpty()) {
                val cats: Set<String> =
                    gson.fromJson(backup.blockedCategories, object : TypeToken<Set<String>>() {}.type)
                pm.setBlockedCategories(cats)
            }

            // Sections are applied in order with no rollback, so an exception partway leaves the
            // earlier sections restored while the method returns false.
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Restaura de arquivo */
    fun restoreFromFile(filePath: String): Boolean {
        return try {
            val json = File(filePath).readText()
            restoreBackup(json)
        } catch (e: Exception) {
            false
        }
    }

    /** Lista backups disponíveis */
    fun listBackups(): List<File> {
        val dir = File(context.getExternalFilesDir(null), "backups")
        if (!dir.exists()) return emptyList()
        // listFiles can return null, for example when the path is not a directory, and that case
        // yields an empty list.
        return dir.listFiles()?.filter { it.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
}
