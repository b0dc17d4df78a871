/*
 * Application subclass that publishes itself through a static handle and keeps one ServerConfig as
 * JSON in private shared preferences, next to a has_server flag. The companion helpers only work
 * after onCreate has assigned instance, because prefs reads through it. onCreate then installs
 * crash reporting and sends earlier reports, starts background EPG refresh and initializes the
 * stream optimizer.
 */
package com.belletia.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.belletia.app.models.ServerConfig

class BelleTiaApp : Application() {

    companion object {
        private const val PREFS_NAME = "belletia_prefs"
        lateinit var instance: BelleTiaApp

        val prefs: SharedPreferences
            get() = instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun saveServer(config: ServerConfig) {
            prefs.edit()
                .putString("server_config", Gson().toJson(config))
                .putBoolean("has_server", true)
                .apply()
        }

        fun getServer(): ServerConfig? {
            val json = prefs.getString("server_config", null) ?: return null
            // Returns null both when nothing is stored and when the stored JSON fails to parse, so
            // callers cannot tell the two cases apart.
            return try { Gson().fromJson(json, ServerConfig::class.java) } catch (e: Exception) { null }
        }

        /**
         * Reads only the flag, so it can be true while getServer returns null for JSON that does
         * not parse.
         */
        fun hasServer(): Boolean = prefs.getBoolean("has_server", false)

        fun clearServer() {
            // This wipes every key in belletia_prefs, not only the server entries.
            prefs.edit().clear().apply()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first, because the companion's prefs getter dereferences instance and a
        // lateinit property throws if read before it is assigned.
        instance = this
        // Install crash reporter and send reports left from earlier runs
        com.belletia.app.utils.CrashReporter.install(this)
        com.belletia.app.utils.CrashReporter(this).sendPendingReports()
        // Start background EPG refresh
        com.belletia.app.utils.EpgRefreshManager.get(this).startAutoRefresh()
        // Initialize stream optimizer
        com.belletia.app.engine.AutoOptimizer.get(this).initialize()
    }
}
