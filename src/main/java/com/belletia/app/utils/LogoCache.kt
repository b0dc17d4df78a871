/*
 * Caches channel logo bitmaps in two tiers, a 100-entry in-memory LRU and PNG files under the app
 * cache directory, both keyed by a hash of the URL. getCached answers synchronously from memory
 * and then disk and never touches the network, while prefetch fills both tiers by downloading on
 * an IO coroutine scope. pendingDownloads keeps one download per key in flight, and the disk tier
 * is trimmed after each saved file. A single shared instance comes from get().
 */
package com.belletia.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class LogoCache(private val context: Context) {

    /**
     * LruCache's default sizeOf counts each entry as 1, so this limit is 100 bitmaps, not bytes.
     */
    private val memoryCache = LruCache<String, Bitmap>(MAX_MEMORY_CACHE)
    private val diskCacheDir = File(context.cacheDir, CACHE_DIR)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and the other downloads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** Concurrent: callers add keys while download coroutines on IO threads remove them. */
    private val pendingDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        if (!diskCacheDir.exists()) diskCacheDir.mkdirs()
    }

    // ── Get logo from cache (sync, returns null if not cached) ────────────
    fun getCached(url: String): Bitmap? {
        if (url.isEmpty()) return null
        val key = urlToKey(url)
        // Check memory first
        memoryCache.get(key)?.let { return it }
        // Check disk
        val file = File(diskCacheDir, "$key.png")
        // A file that fails to decode returns null and is deleted, so a prefetch fetches it again.
        if (file.exists()) {
            return try {
                val bmp = BitmapFactory.decodeFile(file.absolutePath)
                // A disk hit is promoted into memory so the next lookup skips decoding the file.
                if (bmp != null) { memoryCache.put(key, bmp); bmp } else { file.delete(); null }
            } catch (_: Exception) { null }
        }
        return null
    }

    // ── Prefetch a logo URL in background ─────────────────────────────────
    fun prefetch(url: String) {
        if (url.isEmpty()) return
        val key = urlToKey(url)
        // Skip if already cached
        if (memoryCache.get(key) != null) return
        if (File(diskCacheDir, "$key.png").exists()) return
        // Skip if already downloading
        if (pendingDownloads.contains(key)) return

        pendingDownloads.add(key)
        // The key is removed in finally, so after success, failure or an exception a later
        // prefetch can try the URL again.
        scope.launch {
            try {
                val request = Request.Builder().url(url)
                    .header("User-Agent", "TvCentral/1.0")
                    .build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val bytes = response.body?.bytes()
                    if (bytes != null && bytes.isNotEmpty()) {
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bmp != null) {
                            // Memory is filled before the file is written, so getCached can return
                            // the logo while the PNG is still being saved.
                            memoryCache.put(key, bmp)
                            // PNG is lossless, so the quality value 80 has no effect on the
                            // output.
                            File(diskCacheDir, "$key.png").outputStream().use { fos ->
                                bmp.compress(Bitmap.CompressFormat.PNG, 80, fos)
                            }
                            // Past MAX_DISK_CACHE_MB the oldest file goes.
                            if (getCacheSizeMB() > MAX_DISK_CACHE_MB) diskCacheDir.listFiles()
                                ?.minByOrNull { it.lastModified() }?.delete()
                        }
                    }
                }
                response.close()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch logo: ${e.message}")
            } finally {
                pendingDownloads.remove(key)
            }
        }
    }

    // ── Prefetch multiple logos ───────────────────────────────────────────
    fun prefetchAll(urls: List<String>) {
        // Empty URLs are dropped before the 200 cap, so a list of 350 with 10 empty ones queues
        // the first 200 of the remaining 340.
        urls.filter { it.isNotEmpty() }.take(200).forEach { prefetch(it) }
    }

    // ── Clear memory and disk cache ───────────────────────────────────────
    fun clearCache() {
        memoryCache.evictAll()
        diskCacheDir.listFiles()?.forEach { it.delete() }
    }

    fun getCacheSizeMB(): Double {
        var size = 0L
        diskCacheDir.listFiles()?.forEach { size += it.length() }
        // Sums file lengths in bytes and converts to mebibytes: 52,428,800 bytes gives 50.0, which
        // is not above MAX_DISK_CACHE_MB, so no file is evicted.
        return size / (1024.0 * 1024.0)
    }

    /**
     * The key is the URL's 32-bit hashCode read as unsigned hex, so a hashCode of -1 gives
     * "ffffffff".
     */
    private fun urlToKey(url: String): String =
        url.hashCode().toUInt().toString(16)

    companion object {
        private const val TAG = "LogoCache"
        private const val CACHE_DIR = "channel_logos"
        private const val MAX_MEMORY_CACHE = 100
        private const val MAX_DISK_CACHE_MB = 50

        @Volatile private var INSTANCE: LogoCache? = null
        fun get(context: Context): LogoCache =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LogoCache(context.applicationContext).also { INSTANCE = it }
            }
    }
}
