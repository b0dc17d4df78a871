package com.belletia.app.engine

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LinkGuard — Pre-validates stream links before playback.
 * Checks if URLs are alive and measures response time.
 * Caches results to avoid re-testing.
 */
class LinkGuard(private val context: Context) {

    companion object {
        private const val TAG = "LinkGuard"
        private const val VALIDATION_TTL = 5 * 60 * 1000L  // 5 min cache
        private const val MAX_CACHED = 500

        @Volatile private var instance: LinkGuard? = null
        fun get(context: Context): LinkGuard {
            return instance ?: synchronized(this) {
                // Holds the application context so the singleton never keeps an Activity alive.
                instance ?: LinkGuard(context.applicationContext).also { instance = it }
            }
        }
    }

    data class ValidationResult(
        val url: String,
        val isAlive: Boolean,
        val responseTimeMs: Long,
        val checkedAt: Long = System.currentTimeMillis()
    ) {
        /**
         * An entry older than 300000 ms is stale and gets retested on the next validate call.
         */
        fun isStale(): Boolean = System.currentTimeMillis() - checkedAt > VALIDATION_TTL
    }

    /** Concurrent, as preValidate fills it on an IO thread while the player reads and reports. */
    private val cache = ConcurrentHashMap<String, ValidationResult>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Inject AutoOptimizer for URL health tracking
    private val optimizer = AutoOptimizer.get(context)

    /**
     * Validate a single URL and return its validation result.
     * Uses cache if available and not stale.
     */
    suspend fun validate(url: String): ValidationResult {
        // Check cache first
        val cached = cache[url]
        if (cached != null && !cached.isStale()) {
            return cached
        }

        val result = testUrl(url)
        cache[url] = result

        // Evict old entries if cache is too large
        if (cache.size > MAX_CACHED) {
            // Past 500 entries, the 100 oldest by checkedAt are dropped, so 501 entries shrink to
            // 401.
            val toRemove = cache.entries
                .sortedBy { it.value.checkedAt }
                .take(100)
            toRemove.forEach { cache.remove(it.key) }
        }

        return result
    }

    /**
     * Get the best URL from a channel's failover sources.
     * Returns a URL already cached as alive if there is one,
     * otherwise lets AutoOptimizer pick based on URL history.
     */
    suspend fun getBestUrl(channelName: String, engine: SmartEngine): String? = withContext(Dispatchers.IO) {
        val urls = engine.getFailoverUrls(channelName).map { it.streamUrl }
        if (urls.isEmpty()) return@withContext null
        // A lone URL is returned without consulting the cache, even if it was reported dead.
        if (urls.size == 1) return@withContext urls[0]

        // Check cache first — if any URL is already validated as alive, use it immediately
        for (url in urls) {
            val cached = cache[url]
            // The first fresh alive URL in failover order wins, not the fastest one.
            if (cached != null && !cached.isStale() && cached.isAlive) {
                return@withContext url
            }
        }

        // Use AutoOptimizer to pick best URL based on history
        return@withContext optimizer.pickBestUrl(urls)
    }

    /**
     * Background pre-validation of a list of URLs.
     */
    fun preValidate(urls: List<String>) {
        scope.launch {
            // Test only the first 50 URLs
            val toTest = urls.take(50)
            toTest.forEach { url ->
                // Skip if already cached and fresh
                val cached = cache[url]
                // A fresh dead entry is skipped too, so a failed URL is not retried for five
                // minutes.
                if (cached != null && !cached.isStale()) return@forEach

                try {
                    val result = testUrl(url)
                    cache[url] = result
                } catch (_: Exception) {}

                // Small delay between tests
                kotlinx.coroutines.delay(100)
            }
        }
    }

    /**
     * Mark a URL as dead.
     */
    fun reportFailure(url: String) {
        cache[url] = ValidationResult(url, false, 0)
        optimizer.markDead(url)  // Also mark in AutoOptimizer
    }

    /**
     * Mark a URL as alive.
     */
    fun reportSuccess(url: String, loadTimeMs: Long) {
        cache[url] = ValidationResult(url, true, loadTimeMs)
        optimizer.markAlive(url)  // Also mark in AutoOptimizer
    }

    /**
     * Get cache statistics.
     */
    fun getStats(): String {
        val total = cache.size
        val alive = cache.count { it.value.isAlive }
        val dead = cache.count { !it.value.isAlive }
        // Stale entries are also counted as Working or Dead, so Stale overlaps the other two.
        val stale = cache.count { it.value.isStale() }
        return "Cached: $total | Working: $alive | Dead: $dead | Stale: $stale"
    }

    private suspend fun testUrl(url: String): ValidationResult = withContext(Dispatchers.IO) {
        try {
            val startTime = System.currentTimeMillis()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // HEAD fetches only the status line, so no stream body is downloaded.
            conn.requestMethod = "HEAD"
            conn.setRequestProperty("User-Agent", "TvCentral/1.0")
            conn.instanceFollowRedirects = true

            val code = conn.responseCode
            conn.disconnect()

            val elapsed = System.currentTimeMillis() - startTime
            // A 3xx still counts as alive when a redirect is not followed.
            val alive = code in 200..399
            ValidationResult(url, alive, elapsed)
        } catch (e: Exception) {
            // Malformed URLs, non-HTTP schemes (failed cast), timeouts and IO errors all land here
            // as dead with 0 ms.
            ValidationResult(url, false, 0)
        }
    }

    fun clearCache() { cache.clear() }

    fun destroy() {
        // Once cancelled, the scope starts no new work, so preValidate does nothing afterwards.
        scope.cancel()
    }
}
