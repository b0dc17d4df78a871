package com.belletia.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.belletia.app.engine.SmartEngine
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * EPG Auto-Refresh Manager
 * Refreshes EPG data when 4 hours have passed since the last refresh.
 */
class EpgRefreshManager(private val context: Context) {

    companion object {
        private const val TAG = "EpgRefresh"
        private const val PREFS = "tvcentral_epg"
        private const val KEY_LAST_REFRESH = "last_epg_refresh"

        // 4 hours in milliseconds
        private const val REFRESH_INTERVAL_MS = 4L * 60 * 60 * 1000

        @Volatile
        private var instance: EpgRefreshManager? = null

        /**
         * Keeps applicationContext so the shared instance holds no Activity.
         */
        fun get(context: Context): EpgRefreshManager {
            return instance ?: synchronized(this) {
                instance ?: EpgRefreshManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val isRefreshing = AtomicBoolean(false)
    private var refreshJob: Job? = null
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Start the auto-refresh loop. Checks every 30 minutes,
     * but only refreshes if 4+ hours have passed since last refresh.
     */
    fun startAutoRefresh() {
        // Cancelling first means repeated calls never leave two loops running.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (isActive) {
                // The default of 0 makes elapsed huge on first use, so the first pass refreshes at
                // once.
                val lastRefresh = prefs.getLong(KEY_LAST_REFRESH, 0)
                val elapsed = System.currentTimeMillis() - lastRefresh

                // With the 30-minute check period, a refresh can land up to 30 minutes past the
                // mark, for example at 4h29m.
                if (elapsed >= REFRESH_INTERVAL_MS) {
                    refreshEpg()
                }

                // Check again in 30 minutes
                delay(30 * 60 * 1000L)
            }
        }
    }

    fun stop() {
        refreshJob?.cancel()
    }

    /**
     * Force refresh EPG from the server.
     * Reloads the channel list and fetches short EPG for the first 100 channels.
     */
    suspend fun refreshEpg(): Boolean {
        // Returns false without doing any work while another refresh is running.
        if (!isRefreshing.compareAndSet(false, true)) return false

        try {
            Log.d(TAG, "Starting EPG refresh...")
            val engine = SmartEngine.get(context)

            // Get fresh server list
            engine.loadServers()

            // Fetch the full live channel list
            val channels = engine.getAllLiveStreams()
            Log.d(TAG, "Refreshed ${channels.size} channels")

            // Pre-fetch EPG for the first 100 channels
            val topChannels = channels.take(100)
            var epgCount = 0
            for (channel in topChannels) {
                try {
                    // A channel counts toward epgCount when this call doesn't throw. Its result is
                    // discarded.
                    engine.getShortEpg(channel.primaryStreamId, channel.primaryServerId)
                    epgCount++
                } catch (_: Exception) {
                    // Skip individual channel EPG failures silently
                }
            }

            Log.d(TAG, "Refreshed EPG for $epgCount channels")

            // Update last refresh time
            prefs.edit().putLong(KEY_LAST_REFRESH, System.currentTimeMillis()).apply()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "EPG refresh failed: ${e.message}")
            // The timestamp stays unchanged, so the loop retries on its next 30-minute check.
            return false
        } finally {
            // Runs on success, failure and cancellation, so the flag never stays set.
            isRefreshing.set(false)
        }
    }

    /**
     * Check when the last successful refresh happened.
     * Returns a human-readable string like "2h ago" or "Never".
     */
    fun getLastRefreshTime(): String {
        val lastRefresh = prefs.getLong(KEY_LAST_REFRESH, 0)
        if (lastRefresh == 0L) return "Never"

        val elapsed = System.currentTimeMillis() - lastRefresh
        // Integer division truncates, for example 125,000 ms gives 2 minutes.
        val minutes = elapsed / (60 * 1000)

        return when {
            minutes < 1 -> "Just now"
            minutes < 60 -> "${minutes}m ago"
            // For example, 150 minutes shows "2h ago", and 3000 minutes falls through to "2d ago".
            minutes < 1440 -> "${minutes / 60}h ago"
            else -> "${minutes / 1440}d ago"
        }
    }
}
