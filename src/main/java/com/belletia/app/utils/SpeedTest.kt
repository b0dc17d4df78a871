/*
 * Measures each configured server in turn on the IO dispatcher and returns the results fastest
 * first. testAllServers asks SmartEngine to load its server list, then runs testServer for each
 * server. testServer makes two blocking GET requests to the server's player_api.php: it times the
 * first as latency and divides the second's body size by its download time for a rate in Mbps. Any
 * exception becomes a failed result instead of stopping the run, and the companion maps a status
 * string to a display colour.
 */
package com.belletia.app.utils

import android.content.Context
import android.net.Uri
import com.belletia.app.engine.SmartEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SpeedTest(private val context: Context) {

    data class SpeedResult(
        val serverId: String,
        val serverName: String,
        val speedMbps: Double,
        val latencyMs: Long,
        val status: String // "fast", "medium", "slow", "failed"
    )

    /**
     * A request gives up after 10 s to connect or between reads, and the resulting exception marks
     * that server as failed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun testAllServers(): List<SpeedResult> = withContext(Dispatchers.IO) {
        val engine = SmartEngine.get(context)
        engine.loadServers()
        val servers = engine.getServers()
        val results = mutableListOf<SpeedResult>()

        for (server in servers) {
            val result = testServer(server.id, server.name, server.serverUrl, server.username, server.password)
            results.add(result)
        }

        /**
         * Failed servers report 0.0 Mbps, so they sort last.
         */
        results.sortedByDescending { it.speedMbps }
    }

    private fun testServer(serverId: String, serverName: String, serverUrl: String, username: String, password: String): SpeedResult {
        return try {
            // Credentials are percent-encoded, so "&", "#", "+" or "%" in them reach the server.
            val username = Uri.encode(username); val password = Uri.encode(password)
            // Ping test (latency)
            val latencyStart = System.currentTimeMillis()
            // trimEnd stops a trailing slash in the stored URL from doubling before the path.
            val pingUrl = "${serverUrl.trimEnd('/')}/player_api.php?username=$username&password=$password&action=get_server_info"
            val pingRequest = Request.Builder().url(pingUrl).build()
            val pingResponse = client.newCall(pingRequest).execute()
            // Taken when execute returns, which OkHttp does once headers arrive and before the
            // body is read; any HTTP status counts as a reply.
            val latency = System.currentTimeMillis() - latencyStart
            pingResponse.close()

            // Speed test (using a small request to measure bandwidth)
            val speedUrl = "${serverUrl.trimEnd('/')}/player_api.php?username=$username&password=$password&action=get_live_categories"
            val speedRequest = Request.Builder().url(speedUrl).build()
            
            val speedStart = System.currentTimeMillis()
            val speedResponse = client.newCall(speedRequest).execute()
            // A missing body counts as zero bytes, which gives 0.0 Mbps and the failed status even
            // though the request returned.
            val bodyBytes = speedResponse.body?.bytes() ?: byteArrayOf()
            val speedTime = System.currentTimeMillis() - speedStart
            speedResponse.close()
            
            val bytes = bodyBytes.size.toLong()
            // Example: 500000 bytes in 400 ms is 4000000 bits over 0.4 s, or 10 Mbps, which rates
            // fast; a 0 ms reading gives 0.0 instead of a division by zero.
            val speedMbps = if (speedTime > 0) {
                ((bytes * 8.0) / (speedTime / 1000.0) / 1_000_000) // Mbps
            } else 0.0

            // At least 10 is fast, at least 3 is medium, and any positive rate is slow.
            val status = when {
                speedMbps >= 10.0 -> "fast"
                speedMbps >= 3.0 -> "medium"
                speedMbps > 0 -> "slow"
                else -> "failed"
            }

            SpeedResult(serverId, serverName, speedMbps, latency, status)
        } catch (e: Exception) {
            // A latency of -1 marks that no timing was taken.
            SpeedResult(serverId, serverName, 0.0, -1, "failed")
        }
    }

    companion object {
        /**
         * Returns a packed ARGB int for each status, and any unrecognised status, including
         * failed, takes the last one.
         */
        fun getStatusColor(status: String): Int {
            return when (status) {
                "fast" -> 0xFF4CAF50.toInt()
                "medium" -> 0xFFFF9800.toInt()
                "slow" -> 0xFFFF5722.toInt()
                else -> 0xFF888888.toInt()
            }
        }

        fun getStatusEmoji(status: String): String {
            return when (status) {
                "fast" -> ""
                "medium" -> ""
                "slow" -> ""
                else -> ""
            }
        }
    }
}
