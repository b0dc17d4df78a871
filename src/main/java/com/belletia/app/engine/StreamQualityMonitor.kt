package com.belletia.app.engine

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Real-Time Stream Quality Monitor
 * ═════════════════════════════════════════
 * Tracks playback quality in real-time.
 *
 * QUALITY TIERS:
 *   🟡 4K   — bitrate >= 15 Mbps
 *   🟢 FHD  — bitrate >= 5 Mbps
 *   🔵 HD   — bitrate >= 2.5 Mbps
 *   🟠 SD   — bitrate >= 1 Mbps
 *   🔴 LOW  — bitrate > 0
 *   ⚪ —    — bitrate unknown
 *
 * FEATURES:
 *   - Real-time bitrate tracking (video + audio)
 *   - Auto-detect bandwidth drops via ConnectivityManager
 *   - Quality badge callback for UI overlay
 */
class StreamQualityMonitor(private val context: Context) {

    /**
     * Polls the player every 2 s; the thresholds below are in kbps, while getQualityLabel takes
     * bits per second.
     */
    companion object {
        private const val TAG = "QualityMonitor"

        // Quality thresholds (kbps)
        const val QUALITY_4K = 15_000    // >= 15 Mbps
        const val QUALITY_HD = 2_500     // >= 2.5 Mbps
        const val QUALITY_FHD = 5_000    // >= 5 Mbps
        const val QUALITY_SD = 1_000     // >= 1 Mbps

        /**
         * Get quality label from bitrate (bits/second).
         */
        fun getQualityLabel(bitrate: Long): String = when {
            // Checks run highest tier first, so each bitrate gets one label. For example,
            // 6_000_000 bps fails 15_000_000 but passes 5_000_000, giving "FHD".
            bitrate >= QUALITY_4K * 1000L -> "4K"
            bitrate >= QUALITY_FHD * 1000L -> "FHD"
            bitrate >= QUALITY_HD * 1000L -> "HD"
            bitrate >= QUALITY_SD * 1000L -> "SD"
            bitrate > 0 -> "LOW"
            else -> "—"
        }

        /**
         * Get quality color for overlay.
         */
        fun getQualityColor(label: String): Int = when (label) {
            "4K" -> 0xFFFFD700.toInt()   // Gold
            "FHD" -> 0xFF4CAF50.toInt()  // Green
            "HD" -> 0xFF2196F3.toInt()   // Blue
            "SD" -> 0xFFFF9800.toInt()   // Orange
            "LOW" -> 0xFFFF5722.toInt()  // Deep orange
            else -> 0xFF888888.toInt()   // Gray
        }

        /**
         * Get quality emoji badge.
         */
        fun getQualityBadge(label: String): String = when (label) {
            "4K" -> "🟡 4K"
            "FHD" -> "🟢 FHD"
            "HD" -> "🔵 HD"
            "SD" -> "🟠 SD"
            "LOW" -> "🔴 LOW"
            else -> "⚪ —"
        }
    }

    // ── STATE ──
    var currentBitrate = 0L
        private set
    var currentQuality = "—"
        private set
    var isBuffering = false
        private set
    var currentBandwidthMbps = 0.0
        private set

    var onQualityChanged: ((quality: String, bitrate: Long) -> Unit)? = null
    var onBandwidthLow: (() -> Unit)? = null

    private var monitorJob: Job? = null
    /**
     * Polling runs on the main thread, where the player is read. SupervisorJob keeps one failed
     * child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Start monitoring a player instance.
     */
    fun startMonitoring(player: ExoPlayer) {
        // Cancels any earlier loop first, so only one poll loop runs per monitor, even when
        // switching players.
        stopMonitoring()
        monitorJob = scope.launch {
            while (isActive) {
                try {
                    val videoFormat = player.videoFormat
                    val audioFormat = player.audioFormat

                    // Get bitrate from active tracks; the player's unset value (-1) counts as 0.
                    // A video track without a bitrate is labelled by its height below, not by the
                    // audio bitrate alone.
                    val vBitrate = (videoFormat?.bitrate ?: 0).coerceAtLeast(0)
                    val aBitrate = (audioFormat?.bitrate ?: 0).coerceAtLeast(0)
                    val totalBitrate = if (videoFormat != null && vBitrate == 0) 0L else (vBitrate + aBitrate).toLong()

                    val width = videoFormat?.width ?: 0
                    val height = videoFormat?.height ?: 0

                    // Use bitrate if known, otherwise fall back to video height
                    val quality = if (totalBitrate > 0) {
                        getQualityLabel(totalBitrate)
                    } else if (height >= 2160) {
                        "4K"
                    } else if (height >= 1080) {
                        "FHD"
                    } else if (height >= 720) {
                        "HD"
                    } else if (height > 0) {
                        "SD"
                    } else {
                        "—"
                    }

                    // Notify if quality changed
                    if (quality != currentQuality) {
                        // currentBitrate updates only on a tier change, so it keeps the bitrate
                        // seen at the last change, not the latest sample.
                        currentQuality = quality
                        currentBitrate = totalBitrate
                        onQualityChanged?.invoke(quality, totalBitrate)
                    }

                    // Check buffering
                    isBuffering = player.playbackState == Player.STATE_BUFFERING

                    // Estimate bandwidth via system
                    currentBandwidthMbps = getEstimatedBandwidth()

                    // Low bandwidth detection
                    if (currentBandwidthMbps > 0 && currentBandwidthMbps < 3.0 && !isBuffering) {
                        // Fires on every 2 s tick while bandwidth stays between 0 and 3 Mbps, and
                        // never while buffering. A value of 0 means unknown.
                        onBandwidthLow?.invoke()
                    }

                } catch (e: Exception) {
                    // Only errors from the sampling body are caught. delay sits outside the try,
                    // so cancellation still ends the loop.
                    Log.w(TAG, "Monitor error: ${e.message}")
                }
                delay(2000)
            }
        }
    }

    fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
    }

    /**
     * Estimate available bandwidth via ConnectivityManager.
     */
    private fun getEstimatedBandwidth(): Double {
        return try {
            // Without network-state permission this throws SecurityException, which becomes 0.0
            // ("unknown").
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val network = cm.activeNetwork ?: return 0.0
            val caps = cm.getNetworkCapabilities(network) ?: return 0.0
            // Converts kbps to Mbps; for example, 25_000 kbps gives 25.0.
            caps.linkDownstreamBandwidthKbps.toDouble() / 1000.0
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Get a quality summary string for UI overlay.
     */
    fun getQualityReport(): String = buildString {
        appendLine("Quality: $currentQuality")
        if (currentBitrate > 0) {
            // Integer division truncates; for example, 2_345_678 bps shows as 2345 Kbps.
            appendLine("Bitrate: ${currentBitrate / 1000} Kbps")
        }
        if (currentBandwidthMbps > 0) {
            appendLine("Bandwidth: ${"%.1f".format(currentBandwidthMbps)} Mbps")
        }
        appendLine("Buffering: ${if (isBuffering) "Yes" else "No"}")
    }

    /**
     * After scope.cancel, a later startMonitoring launches into a cancelled scope and never runs.
     */
    fun destroy() {
        stopMonitoring()
        scope.cancel()
    }
}
