package com.belletia.app.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Anonymous crowd-sourced "channel is not working" reporter.
 *
 * Reports carry `(channelName, providerId)`, the provider name, the issue type
 * and a coarse time zone region only.
 *
 * Two flows:
 *   1. Report: POST channelName+providerId to the hive
 *   2. Poll: every 5 min, GET combinations currently degraded in our region
 *      so isDegraded() can flag known-bad combinations
 */
class HiveMindReporter(
    private val context: Context,
) {

    companion object {
        private const val TAG = "HiveMindReporter"

        // Server endpoints
        private const val SERVER_URL = "https://hivemind.example"
        private const val REPORT_ENDPOINT = "/api/hivemind/report"
        private const val HEALTH_ENDPOINT = "/api/hivemind/health"

        // Health poll interval
        private const val POLL_INTERVAL_MS = 300_000L  // 5 minutes

        // Initial delay before first poll (let app settle)
        private const val POLL_INITIAL_DELAY_MS = 10_000L

        @Volatile
        private var instance: HiveMindReporter? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set. Only the application
         * context is kept, so a passed Activity is never retained by the singleton.
         */
        fun get(context: Context): HiveMindReporter {
            return instance ?: synchronized(this) {
                instance ?: HiveMindReporter(context.applicationContext).also { instance = it }
            }
        }
    }

    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed report or poll from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    /**
     * Cached set of currently-degraded combinations: key = "channelName|providerId",
     * value = expiry epoch ms (when we should consider it clean again).
     */
    private val degraded = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Throttle so we don't spam the server with duplicate reports.
     * key = "channelName|providerId", value = last-report timestamp.
     */
    private val recentReports = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val REPORT_THROTTLE_MS = 60_000L  // 1 minute per combination

    // -----------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------

    fun start() {
        // Cancelling any earlier loop first means repeated start() calls leave exactly one poll
        // loop running.
        stop()
        pollJob = scope.launch {
            // Initial delay
            delay(POLL_INITIAL_DELAY_MS)
            while (isActive) {
                // A failed poll is logged and the loop carries on. The next try comes a full
                // POLL_INTERVAL_MS later.
                try {
                    fetchHealth()
                } catch (e: Exception) {
                    Log.d(TAG, "Health poll failed: ${e.message}")
                }
                // Besides spacing polls, this delay is where stop() cancellation takes effect.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    // -----------------------------------------------------------------
    // Report: a failover just happened for channelName+providerId.
    // -----------------------------------------------------------------

    fun reportIssue(channelName: String, providerId: String, providerName: String, issueType: String) {
        val key = "$channelName|$providerId"
        val now = System.currentTimeMillis()
        val last = recentReports[key]
        // The window is per combination. A report at t=0 blocks another at t=59_999, while one at
        // t=60_000 is sent.
        if (last != null && now - last < REPORT_THROTTLE_MS) {
            // Already reported recently — skip
            return
        }
        // The time is recorded before sending, so a failed send still suppresses retries for that
        // key until the window ends.
        recentReports[key] = now

        scope.launch {
            try {
                // The Report timestamp defaults when this object is built inside the coroutine, so
                // it reflects send time rather than call time.
                val payload = Report(
                    channelName = channelName,
                    providerId = providerId,
                    providerName = providerName,
                    region = detectRegion(),
                    issueType = issueType,
                )
                val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url("$SERVER_URL$REPORT_ENDPOINT")
                    .post(body)
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.d(TAG, "Report failed: HTTP ${resp.code}")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Report exception: ${e.message}")
            }
        }
    }

    // -----------------------------------------------------------------
    // Health query: is this combination currently flagged as degraded?
    // -----------------------------------------------------------------

    fun isDegraded(channelName: String, providerId: String): Boolean {
        val key = "$channelName|$providerId"
        val expiry = degraded[key] ?: return false
        // An entry is still degraded when now equals the expiry. Expired entries are dropped
        // lazily here instead of by the poller.
        if (System.currentTimeMillis() > expiry) {
            degraded.remove(key)
            return false
        }
        return true
    }

    /**
     * How many combinations are currently flagged. For diagnostic UI.
     */
    fun degradedCount(): Int {
        // Purge expired first
        val now = System.currentTimeMillis()
        // Removing through the entries view removes from the map. The strict < keeps the same
        // boundary as isDegraded().
        degraded.entries.removeAll { it.value < now }
        return degraded.size
    }

    private suspend fun fetchHealth(): Unit = withContext(Dispatchers.IO) {
        val region = detectRegion()
        val url = "$SERVER_URL$HEALTH_ENDPOINT?region=$region"
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext
            val body = resp.body?.string() ?: return@withContext
            val type = object : TypeToken<List<DegradedEntry>>() {}.type
            val entries: List<DegradedEntry> = try {
                // A malformed or "null" body becomes an empty list. That list still replaces the
                // cache below and clears every flag.
                gson.fromJson(body, type) ?: emptyList()
            } catch (e: Exception) { emptyList() }

            // Replace cache
            degraded.clear()
            entries.forEach {
                // If the server repeats a combination, the later entry's expiry wins.
                degraded["${it.channelName}|${it.providerId}"] = it.expiresAt
            }
            Log.i(TAG, "Hive mind: ${entries.size} degraded combinations in $region")
        }
    }

    // -----------------------------------------------------------------
    // Region detection — coarse, anonymous (no IP/ASN precision)
    // -----------------------------------------------------------------

    private fun detectRegion(): String {
        val tz = TimeZone.getDefault().id  // e.g. "Europe/Madrid", "America/Chicago"
        // Mapping is intentionally coarse: continent prefix plus the zone's city, e.g. "eu-madrid"
        return when {
            tz.startsWith("America/") -> {
                // Only the second path segment is used, so "America/Argentina/Buenos_Aires" gives
                // "us-argentina".
                val city = tz.split("/").getOrElse(1) { "other" }.lowercase()
                "us-$city"
            }
            tz.startsWith("Europe/") -> {
                // The whole remainder is kept, so "Europe/Madrid" gives "eu-madrid". Any zone
                // outside these three prefixes, such as "UTC", gives "other".
                val city = tz.removePrefix("Europe/").lowercase()
                "eu-$city"
            }
            tz.startsWith("Asia/") -> {
                val city = tz.removePrefix("Asia/").lowercase()
                "as-$city"
            }
            else -> "other"
        }
    }

    // -----------------------------------------------------------------
    // Data classes
    // -----------------------------------------------------------------

    data class Report(
        val channelName: String,
        val providerId: String,
        val providerName: String,
        val region: String,
        val issueType: String,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * Gson maps JSON keys to these field names. expiresAt is compared against
     * System.currentTimeMillis(), so it must be epoch milliseconds.
     */
    data class DegradedEntry(
        val channelName: String,
        val providerId: String,
        val expiresAt: Long,
    )
}
