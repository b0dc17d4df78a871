/*
 * Keeps provider auth sessions alive by running one background loop per server that logs in
 * repeatedly and records per-server success and failure counts. A process-wide singleton owns an
 * IO scope. `start` cancels any running loops, then launches a loop for each server that has a
 * client in the map. Stats outlive `stop` calls and are read as a snapshot map.
 */
package com.belletia.app.engine

import android.content.Context
import android.util.Log
import com.belletia.app.api.IPTVClient
import com.belletia.app.models.ServerType
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Connection Pre-warmer: periodic login heartbeat (every 90s) to keep
 * provider auth sessions alive.
 */
class ConnectionPreWarmer(private val context: Context) {

    companion object {
        private const val TAG = "ConnectionPreWarmer"
        private const val WARM_INTERVAL_MS = 90_000L  // 90s between login pings
        private const val INITIAL_DELAY_MS = 2_000L   // wait 2s before first warm
        @Volatile private var instance: ConnectionPreWarmer? = null

        fun get(context: Context): ConnectionPreWarmer {
            // Double-checked locking over the volatile field means concurrent first calls still
            // build only one instance; storing applicationContext keeps an Activity context from
            // being held for the process lifetime.
            return instance ?: synchronized(this) {
                instance ?: ConnectionPreWarmer(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob lets one server's loop fail without cancelling the other servers' loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeJobs = ConcurrentHashMap<String, Job>()  // serverId -> job
    private val warmStats  = ConcurrentHashMap<String, WarmStat>()

    data class WarmStat(
        var lastWarmTime: Long = 0L,
        var successCount: Int  = 0,
        var failureCount: Int  = 0,
        var lastError: String? = null,
    )

    /** Start warming all provided clients */
    fun start(servers: List<ServerProfile>, clients: Map<String, IPTVClient>) {
        // Cancelling first means calling start twice leaves at most one loop per server id.
        stopAll()
        servers.forEach { server ->
            val client = clients[server.id] ?: return@forEach
            val job = scope.launch {
                delay(INITIAL_DELAY_MS)
                warmLoop(server, client)
            }
            activeJobs[server.id] = job
        }
        Log.i(TAG, "Pre-warming started for ${servers.size} providers")
    }

    fun stop(serverId: String) {
        activeJobs[serverId]?.cancel()
        activeJobs.remove(serverId)
    }

    fun stopAll() {
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
    }

    /**
     * The map is copied, but its WarmStat values are the same objects the loops keep mutating.
     */
    fun getStats(): Map<String, WarmStat> = warmStats.toMap()

    private suspend fun warmLoop(server: ServerProfile, client: IPTVClient) {
        // The loop ends once the job is cancelled, and cancellation during delay also exits it.
        while (coroutineContext[Job]?.isActive == true) {
            try {
                when (server.type) {
                    // Other server types send no request, yet each pass still counts as a success.
                    ServerType.XTREAM_CODES -> {
                        // Lightweight auth ping — just login, don't fetch streams
                        client.xcLogin()
                    }
                    else -> {}
                }
                // Record success
                recordSuccess(server.id)
            } catch (e: Exception) {
                recordFailure(server.id, e.message ?: "unknown")
                Log.d(TAG, "Warm ping failed for ${server.name}: ${e.message}")
            }

            // Measured from the end of each ping, so pings land near 2s, then about 92s plus login
            // time, and so on.
            delay(WARM_INTERVAL_MS)
        }
    }

    private fun recordSuccess(serverId: String) {
        // Only one loop runs per server id, so each stat object is normally written by one
        // coroutine.
        val stat = warmStats.getOrPut(serverId) { WarmStat() }
        stat.lastWarmTime  = System.currentTimeMillis()
        stat.successCount++
        stat.lastError     = null
    }

    private fun recordFailure(serverId: String, error: String) {
        val stat = warmStats.getOrPut(serverId) { WarmStat() }
        stat.lastWarmTime  = System.currentTimeMillis()
        stat.failureCount++
        stat.lastError     = error
    }
}
