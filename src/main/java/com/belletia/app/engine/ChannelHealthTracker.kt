/*
 * Keeps per-channel play statistics in an in-memory map keyed by the lowercased, trimmed channel
 * name. The map is loaded once from SharedPreferences as Gson JSON when the instance is built.
 * recordSuccess and recordFailure replace an entry with an updated immutable copy, then rewrite
 * the whole map to storage. Every query reads only the in-memory map. The status thresholds on
 * ChannelHealth drive the color, the emoji, the problem filter and the dashboard text. get()
 * returns one shared instance per process.
 */
package com.belletia.app.engine

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Channel Health Dashboard — tracks success/failure rates per channel.
 *
 * Records every play attempt with success/failure and load time.
 * Persists health data locally with SharedPreferences.
 * Dashboard shows which channels work reliably and which fail.
 *
 * Usage:
 * ```
 * // Record play attempts
 * ChannelHealthTracker.get(context).recordSuccess("ESPN HD", loadTimeMs = 1200)
 * ChannelHealthTracker.get(context).recordFailure("BBC News")
 *
 * // Get health for a channel
 * val health = ChannelHealthTracker.get(context).getHealth("ESPN HD")
 *
 * // Get dashboard summary
 * val summary = ChannelHealthTracker.get(context).getDashboardSummary()
 *
 * // Get problematic channels (3+ attempts, health < 70%)
 * val problems = ChannelHealthTracker.get(context).getProblematicChannels()
 * ```
 */
class ChannelHealthTracker(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * This map is the only source the query methods read; preferences are read just once, at
     * construction.
     */
    private var healthMap: MutableMap<String, ChannelHealth> = loadHealth()

    data class ChannelHealth(
        val channelName: String,
        val attempts: Int = 0,
        val successes: Int = 0,
        val failures: Int = 0,
        val lastAttempt: Long = 0,
        val lastSuccess: Long = 0,
        val averageLoadTimeMs: Long = 0,
        val recentResults: List<Boolean> = emptyList() // last 20 results
    ) {
        // Integer division truncates, so 2 successes out of 3 attempts gives 66, not 67.
        val healthPercent: Int
            get() = if (attempts > 0) (successes * 100 / attempts) else 0

        val status: String
            get() = when {
                // The branches are checked top down, so 89% falls through to "good" and 50% lands
                // on "fair".
                attempts == 0 -> "unknown"
                healthPercent >= 90 -> "excellent"
                healthPercent >= 70 -> "good"
                healthPercent >= 50 -> "fair"
                else -> "poor"
            }

        val statusColor: Int
            get() = when (status) {
                "excellent" -> 0xFF4CAF50.toInt()
                "good" -> 0xFF8BC34A.toInt()
                "fair" -> 0xFFFF9800.toInt()
                "poor" -> 0xFFFF5722.toInt()
                else -> 0xFF888888.toInt()
            }

        val statusEmoji: String
            get() = when (status) {
                "excellent" -> "🟢"
                "good" -> "🟡"
                "fair" -> "🟠"
                "poor" -> "🔴"
                else -> "⚪"
            }
    }

    /**
     * Record a successful play attempt.
     */
    fun recordSuccess(channelName: String, loadTimeMs: Long = 0) {
        // Normalizing the key merges "ESPN HD " and "espn hd" into one entry. The stored
        // channelName keeps the spelling from that entry's first record.
        val key = channelName.lowercase().trim()
        val existing = healthMap[key] ?: ChannelHealth(channelName)

        // takeLast keeps only the newest MAX_HISTORY results, dropping the oldest first.
        val newRecent = (existing.recentResults + true).takeLast(MAX_HISTORY)
        // This is a halving blend, not a true mean: an average of 1000 followed by 2000 gives
        // 1500, then 500 gives 1000. A load time of zero or less leaves the average unchanged.
        val avgLoad = if (loadTimeMs > 0 && existing.averageLoadTimeMs > 0) {
            (existing.averageLoadTimeMs + loadTimeMs) / 2
        } else if (loadTimeMs > 0) loadTimeMs else existing.averageLoadTimeMs

        healthMap[key] = existing.copy(
            attempts = existing.attempts + 1,
            successes = existing.successes + 1,
            lastAttempt = System.currentTimeMillis(),
            lastSuccess = System.currentTimeMillis(),
            averageLoadTimeMs = avgLoad,
            recentResults = newRecent
        )

        // Each call serializes and writes the entire map.
        saveHealth()
    }

    /**
     * Record a failed play attempt.
     */
    fun recordFailure(channelName: String) {
        val key = channelName.lowercase().trim()
        val existing = healthMap[key] ?: ChannelHealth(channelName)

        val newRecent = (existing.recentResults + false).takeLast(MAX_HISTORY)

        // A failure leaves lastSuccess and averageLoadTimeMs as they were.
        healthMap[key] = existing.copy(
            attempts = existing.attempts + 1,
            failures = existing.failures + 1,
            lastAttempt = System.currentTimeMillis(),
            recentResults = newRecent
        )

        saveHealth()
    }

    /**
     * Get health data for a specific channel.
     */
    fun getHealth(channelName: String): ChannelHealth {
        // An unknown channel yields a fresh zero record with status "unknown", and that record is
        // not added to the map.
        return healthMap[channelName.lowercase().trim()] ?: ChannelHealth(channelName)
    }

    /**
     * Get all channel health data, sorted by health percent (best first).
     */
    fun getAllHealthSorted(): List<ChannelHealth> {
        return healthMap.values.sortedByDescending { it.healthPercent }
    }

    /**
     * Get channels with at least 3 attempts and health below 70%, worst first.
     */
    fun getProblematicChannels(): List<ChannelHealth> {
        // For example, 2 of 3 (66%) qualifies but 7 of 10 (70%) does not, and 1 of 2 is ignored
        // because it has too few attempts.
        return healthMap.values
            .filter { it.attempts >= 3 && it.healthPercent < 70 }
            .sortedBy { it.healthPercent }
    }

    /**
     * Get overall app health (average of all channels with at least one attempt).
     */
    fun getOverallHealth(): Int {
        // The overall figure is an unweighted mean of per-channel percents, truncated by toInt.
        // With nothing tracked it reports 100.
        if (healthMap.isEmpty()) return 100
        val tracked = healthMap.values.filter { it.attempts > 0 }
        if (tracked.isEmpty()) return 100
        return tracked.map { it.healthPercent }.average().toInt()
    }

    /**
     * Get dashboard summary as formatted text.
     */
    fun getDashboardSummary(): String {
        // The total counts every entry, including any with status "unknown", which has no row of
        // its own.
        val total = healthMap.size
        val excellent = healthMap.values.count { it.status == "excellent" }
        val good = healthMap.values.count { it.status == "good" }
        val fair = healthMap.values.count { it.status == "fair" }
        val poor = healthMap.values.count { it.status == "poor" }

        return buildString {
            appendLine("📊 Channel Health Dashboard")
            appendLine("Overall: ${getOverallHealth()}%")
            appendLine()
            appendLine("🟢 Excellent: $excellent channels")
            appendLine("🟡 Good: $good channels")
            appendLine("🟠 Fair: $fair channels")
            appendLine("🔴 Poor: $poor channels")
            appendLine()
            appendLine("Total tracked: $total channels")
            val problems = getProblematicChannels()
            if (problems.isNotEmpty()) {
                appendLine()
                appendLine("⚠️ Problem channels:")
                // Only the five lowest-health channels are listed, because getProblematicChannels
                // sorts worst first.
                problems.take(5).forEach { h ->
                    appendLine("  ${h.statusEmoji} ${h.channelName}: ${h.healthPercent}%")
                }
            }
        }
    }

    // ── Persistence ─────────────────────────────────────

    private fun loadHealth(): MutableMap<String, ChannelHealth> {
        // A missing key yields an empty map, and so does JSON that fails to parse, because the
        // catch swallows the exception.
        val json = prefs.getString(KEY_HEALTH, null) ?: return mutableMapOf()
        return try {
            // The TypeToken carries the generic map type so Gson can rebuild ChannelHealth values
            // rather than untyped maps.
            val type = object : TypeToken<MutableMap<String, ChannelHealth>>() {}.type
            gson.fromJson(json, type)
        } catch (_: Exception) { mutableMapOf() }
    }

    private fun saveHealth() {
        // apply() commits the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_HEALTH, gson.toJson(healthMap)).apply()
    }

    companion object {
        private const val PREFS = "tvcentral_health"
        private const val KEY_HEALTH = "channel_health"
        private const val MAX_HISTORY = 20

        @Volatile private var INSTANCE: ChannelHealthTracker? = null
        fun get(context: Context): ChannelHealthTracker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChannelHealthTracker(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
