package com.belletia.app.engine

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.belletia.app.utils.LogoCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Auto-optimization engine for IPTV playback.
 * Monitors stream health, adjusts buffer sizes based on network conditions,
 * caches dead URLs to avoid wasted connections, and tracks fastest providers.
 */
class AutoOptimizer(private val context: Context) {

    companion object {
        private const val TAG = "AutoOptimizer"
        private const val PREFS = "tvcentral_optimizer"
        private const val LOW_MEMORY_THRESHOLD = 50 // MB

        @Volatile private var instance: AutoOptimizer? = null
        fun get(context: Context): AutoOptimizer {
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton never holds on to an Activity
                // that passed in its own context.
                instance ?: AutoOptimizer(context.applicationContext).also { instance = it }
            }
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Dead stream cache (skip URLs that recently failed)
    // Concurrent, as probes on IO threads, the memory monitor and markDead all change it.
    private val deadStreams = ConcurrentHashMap<String, Long>() // url → timestamp
    private val DEAD_STREAM_TTL = 600_000L // 10 min

    // Provider speed map (track which sources are fastest)
    private val providerSpeed = mutableMapOf<String, Long>() // serverId → avg ms

    fun initialize() {
        scope.launch {
            // The cache is cleaned once at start. monitorMemory then loops in this same coroutine
            // until destroy() cancels the scope, so each extra initialize call starts another
            // monitor loop.
            cleanDeadStreamCache()
            monitorMemory()
        }
    }

    /**
     * Returns optimal buffer duration for current network conditions.
     * Adjusts based on network type and estimated bandwidth.
     */
    fun getOptimalBufferMs(): Long {
        val networkType = getNetworkType()
        val bandwidthMbps = getEstimatedBandwidthMbps()
        // Branch order matters because each wifi tier falls through from the highest threshold.
        // The "unknown" type gets 5000 ms.
        return when {
            networkType == "wifi" && bandwidthMbps >= 50 -> 2000L  // Fast WiFi: fast start
            networkType == "wifi" && bandwidthMbps >= 20 -> 3000L
            networkType == "wifi" && bandwidthMbps >= 10 -> 5000L
            networkType == "wifi" -> 8000L                          // Slow WiFi: more buffer
            // Ethernet gets 1500 ms whatever the bandwidth.
            networkType == "ethernet" -> 1500L                      // Ethernet: aggressive
            networkType == "cellular" && bandwidthMbps >= 20 -> 5000L
            networkType == "cellular" -> 10000L
            else -> 5000L
        }
    }

    /**
     * Returns optimal max bitrate in bits per second for current conditions, or -1 for no limit.
     */
    fun getOptimalMaxBitrate(): Long {
        val bw = getEstimatedBandwidthMbps()
        return when {
            bw >= 50 -> -1L               // No limit
            bw >= 20 -> 15_000_000L       // 15 Mbps
            bw >= 10 -> 8_000_000L        // 8 Mbps
            bw >= 5 -> 4_000_000L         // 4 Mbps
            // A value of 0 means no estimate was available, so it falls through to no limit rather
            // than the 2 Mbps cap.
            bw > 0 -> 2_000_000L          // 2 Mbps
            else -> -1L
        }
    }

    /**
     * Pre-check a stream URL: returns false if it was recently cached as dead,
     * otherwise whether a lightweight HEAD request succeeds. Caches dead results to avoid retries.
     */
    suspend fun isStreamAlive(url: String): Boolean = withContext(Dispatchers.IO) {
        // Check dead cache
        val deadTime = deadStreams[url]
        // An entry younger than DEAD_STREAM_TTL returns false without a request. Older entries
        // stay in the map and the URL is probed again.
        if (deadTime != null && System.currentTimeMillis() - deadTime < DEAD_STREAM_TTL) {
            return@withContext false
        }
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "HEAD"
            conn.setRequestProperty("User-Agent", "TvCentral/1.0")
            val code = conn.responseCode
            conn.disconnect()
            // Redirect codes (3xx) count as alive along with 2xx.
            val alive = code in 200..399
            // Only failures are recorded here. A success does not remove an expired entry;
            // markAlive does that.
            if (!alive) deadStreams[url] = System.currentTimeMillis()
            alive
        } catch (e: Exception) {
            // Any exception marks the URL dead, whether a malformed URL, a timeout, or a non-HTTP
            // URL failing the cast.
            deadStreams[url] = System.currentTimeMillis()
            false
        }
    }

    /**
     * Pick the fastest URL from a list of equivalent stream URLs (e.g. backups).
     * Tests each URL concurrently with short timeouts. Returns the one with the shortest response time.
     */
    suspend fun pickBestUrl(urls: List<String>): String? = withContext(Dispatchers.IO) {
        if (urls.isEmpty()) return@withContext null
        // A single URL is returned without a probe, even if it is cached as dead.
        if (urls.size == 1) return@withContext urls[0]

        // Filter out known dead URLs
        val candidates = urls.filter { url ->
            val deadTime = deadStreams[url]
            deadTime == null || System.currentTimeMillis() - deadTime >= DEAD_STREAM_TTL
        }
        // For a non-empty list the caller always gets a URL, even when every entry is cached dead.
        if (candidates.isEmpty()) return@withContext urls[0] // All dead, return first anyway

        // Probe all candidates concurrently and keep the fastest responder
        try {
            // The 5000 ms cap covers the whole race. If it expires, or no candidate answers with
            // 200..399, the first candidate is returned.
            withTimeoutOrNull(5000L) {
                candidates.map { url ->
                    async {
                        try {
                            val start = System.currentTimeMillis()
                            val conn = URL(url).openConnection() as HttpURLConnection
                            conn.connectTimeout = 4000
                            conn.readTimeout = 4000
                            conn.requestMethod = "HEAD"
                            conn.setRequestProperty("User-Agent", "TvCentral/1.0")
                            val code = conn.responseCode
                            conn.disconnect()
                            // Elapsed time spans connecting and receiving the response headers.
                            val elapsed = System.currentTimeMillis() - start
                            // Failed probes here are not added to deadStreams, unlike in
                            // isStreamAlive.
                            if (code in 200..399) url to elapsed else null
                        } catch (e: Exception) { null }
                    }
                }.mapNotNull { it.await() }
                    .minByOrNull { it.second }
                    ?.first
            } ?: candidates.first()
        } catch (e: Exception) {
            candidates.first()
        }
    }

    /**
     * Record that a provider responded in a certain time.
     */
    fun recordProviderSpeed(serverId: String, responseTimeMs: Long) {
        val current = providerSpeed[serverId]
        // Each sample is averaged equally with the stored value using integer division. For
        // example, 200 then 100 gives 150, then 51 gives 100.
        providerSpeed[serverId] = if (current != null) {
            // Exponential moving average (weight recent more)
            ((current + responseTimeMs) / 2)
        } else responseTimeMs
    }

    /**
     * Get the fastest known provider from recorded speeds.
     */
    fun getFastestProvider(): String? = providerSpeed.minByOrNull { it.value }?.key

    /**
     * Mark a URL as dead (skip in future attempts).
     */
    fun markDead(url: String) {
        deadStreams[url] = System.currentTimeMillis()
    }

    /**
     * Mark a URL as alive (remove from dead cache).
     */
    fun markAlive(url: String) {
        deadStreams.remove(url)
    }

    private fun cleanDeadStreamCache() {
        val now = System.currentTimeMillis()
        // This uses the same boundary as the lookups, so an entry aged exactly DEAD_STREAM_TTL is
        // removed.
        deadStreams.entries.removeAll { now - it.value >= DEAD_STREAM_TTL }
    }

    /**
     * Background memory monitor — clears caches if memory is low.
     */
    private suspend fun monitorMemory() {
        while (scope.isActive) {
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memInfo = ActivityManager.MemoryInfo()
                am.getMemoryInfo(memInfo)
                // availMem is in bytes, so 52_428_800 becomes 50 MB, which does not trigger
                // clearing because the check is strictly below 50.
                val availMB = memInfo.availMem / (1024 * 1024)
                if (availMB < LOW_MEMORY_THRESHOLD) {
                    Log.w(TAG, "Low memory: ${availMB}MB — clearing caches")
                    LogoCache.get(context).clearCache()
                    deadStreams.clear()
                    System.gc()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Memory monitor error: ${e.message}")
            }
            // Besides the isActive check, this delay is where scope.cancel() ends the loop.
            delay(60_000) // Check every minute
        }
    }

    // ── Network info helpers ──

    private fun getNetworkType(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(net)
            when {
                // Ethernet is tested first, so a network reporting several transports is classed
                // as ethernet before wifi.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                else -> "unknown"
            }
        } catch (e: Exception) { "unknown" }
    }

    private fun getEstimatedBandwidthMbps(): Double {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(net)
            // With no active network or capabilities the result is 0. For example, 25_000 kbps
            // gives 25.0 Mbps.
            val downKbps = caps?.linkDownstreamBandwidthKbps ?: 0
            downKbps / 1000.0 // Convert to Mbps
        } catch (e: Exception) { 0.0 }
    }

    /**
     * Returns a human-readable status report.
     */
    fun getStatusReport(): String {
        val net = getNetworkType()
        val bw = getEstimatedBandwidthMbps()
        val buffer = getOptimalBufferMs()
        val deadCount = deadStreams.size
        val fastest = getFastestProvider()
        return buildString {
            appendLine("Network: $net (${String.format("%.0f", bw)} Mbps)")
            appendLine("Buffer: ${buffer}ms")
            appendLine("Dead streams cached: $deadCount")
            if (fastest != null) appendLine("Fastest provider: $fastest")
            appendLine("Memory monitor: active")
        }
    }

    fun destroy() {
        scope.cancel()
    }
}
