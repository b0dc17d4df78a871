/*
 * Watches one ExoPlayer's playback state on a 3-second loop and caps the video bitrate that its
 * DefaultTrackSelector may pick. It steps down a fixed ladder when buffering repeats and steps
 * back up after quiet playback. startMonitoring resets the state and launches the loop. The loop
 * calls dropQuality and raiseQuality, which move currentMaxBitrate along QUALITY_LADDER, report a
 * label through onQualityChanged and push the cap with applyBitrateLimit. A low link-bandwidth
 * reading while uncapped jumps straight to the HD cap.
 */
package com.belletia.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * BandwidthSaver
 *
 * Monitors ExoPlayer buffering state and automatically drops
 * stream quality to prevent buffering in low-bandwidth conditions.
 *
 * Strategy:
 *   - Track buffer events (BUFFERING state), checked every 3 seconds
 *   - After 2 buffer events → drop to next lower quality
 *   - At lower quality with no pending buffer events → wait 30 seconds, then try upgrading back
 *   - Low estimated bandwidth while at Auto → preemptively cap to HD
 *
 * Usage:
 *   val saver = BandwidthSaver.get(context)
 *   saver.startMonitoring(player, trackSelector)
 *   // Cleanup:
 *   saver.stopMonitoring()
 */
class BandwidthSaver(private val context: Context) {

    companion object {
        private const val TAG = "BandwidthSaver"
        private const val PREFS = "tvcentral_bandwidth"
        private const val KEY_ENABLED = "bandwidth_saver_enabled"

        @Volatile private var instance: BandwidthSaver? = null
        /**
         * Shared instance built from the application context, so keeping it in the companion does
         * not hold on to an Activity.
         */
        fun get(context: Context): BandwidthSaver =
            instance ?: synchronized(this) {
                BandwidthSaver(context.applicationContext).also { instance = it }
            }

        // Quality bitrate targets in bps
        const val QUALITY_4K  = 20_000_000L
        const val QUALITY_FHD = 8_000_000L
        const val QUALITY_HD  = 4_000_000L
        const val QUALITY_SD  = 2_000_000L
        const val QUALITY_LOW = 800_000L
        const val QUALITY_AUTO = -1L

        /**
         * Ordered from the highest cap to the lowest: dropQuality moves toward the end and
         * raiseQuality toward the start. QUALITY_AUTO is not in the list, so indexOf returns -1
         * for it.
         */
        val QUALITY_LADDER = listOf(QUALITY_4K, QUALITY_FHD, QUALITY_HD, QUALITY_SD, QUALITY_LOW)
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Main dispatcher so the player is read on the main thread; SupervisorJob keeps one failed
     * child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var monitorJob: Job? = null

    // State
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Rises by one on each buffering check and falls by one on each non-buffering check, never
     * below 0.
     */
    private var bufferCount = 0
    /**
     * Cap in bps, or QUALITY_AUTO for no cap; it only ever holds QUALITY_AUTO or a ladder value.
     */
    private var currentMaxBitrate = QUALITY_AUTO

    // Callback when quality changes (for OSD/toast)
    var onQualityChanged: ((label: String) -> Unit)? = null

    fun isEnabled() = prefs.getBoolean(KEY_ENABLED, true)
    fun setEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    fun startMonitoring(player: ExoPlayer, selector: DefaultTrackSelector?) {
        if (!isEnabled()) return
        trackSelector = selector
        bufferCount = 0
        currentMaxBitrate = QUALITY_AUTO
        // Cancels any loop from an earlier call, so two loops never share bufferCount and
        // currentMaxBitrate.
        stopMonitoring()

        monitorJob = scope.launch {
            while (isActive) {
                try {
                    val isBuffering = player.playbackState == Player.STATE_BUFFERING
                    val bandwidth = getEstimatedBandwidth()

                    // bufferCount is not reset after a drop. The second buffering check drops one
                    // rung, and each further buffering check while the count stays at 2 or more
                    // drops another, e.g. Auto to 4K, then 1080p three seconds later.
                    if (isBuffering) {
                        bufferCount++
                        if (bufferCount >= 2) {
                            dropQuality()
                        }
                    } else {
                        // Decay buffer count on good playback
                        if (bufferCount > 0) bufferCount--

                        // At lower quality with no pending buffer events: wait 30s, then upgrade if playing
                        if (bufferCount == 0 && currentMaxBitrate != QUALITY_AUTO) {
                            // This suspends the whole loop for 30 s, so no buffering checks run
                            // meanwhile. Example: after a drop with a count of 2, two good checks
                            // bring it to 0, and 30 s later the cap moves up one rung if playback
                            // is READY.
                            delay(30_000)
                            if (player.playbackState == Player.STATE_READY) {
                                raiseQuality()
                            }
                        }
                    }

                    // Bandwidth-based preemptive quality drop
                    if (bandwidth > 0 && bandwidth < 3.0 && currentMaxBitrate == QUALITY_AUTO) {
                        // Estimate: if < 3mbps and at auto, preemptively cap to HD
                        Log.d(TAG, "Low bandwidth detected: ${bandwidth}Mbps — preemptive quality drop")
                        // Bandwidth is in Mbps, and 0 means no reading, which the > 0 test skips.
                        // For example, 2,500 kbps reads as 2.5 and caps an uncapped stream at
                        // 4,000,000 bps. This path changes the cap without calling
                        // onQualityChanged.
                        currentMaxBitrate = QUALITY_HD
                        applyBitrateLimit()
                    }
                } catch (e: Exception) {
                    // An exception in one check is logged, and the loop moves on to the next check
                    // after the 3 s delay.
                    Log.w(TAG, "Monitor error: ${e.message}")
                }
                delay(3_000) // Check every 3 seconds
            }
        }
    }

    private fun dropQuality() {
        // Example: Auto gives index -1, so the next index is 0 (4K). HD at index 2 moves to SD,
        // and LOW at index 4 stays LOW because the index is capped at the last rung.
        val currentIdx = if (currentMaxBitrate == QUALITY_AUTO) -1
            else QUALITY_LADDER.indexOf(currentMaxBitrate)
        val nextIdx = (currentIdx + 1).coerceAtMost(QUALITY_LADDER.size - 1)
        currentMaxBitrate = QUALITY_LADDER[nextIdx]
        val label = when (currentMaxBitrate) {
            QUALITY_4K  -> "4K"
            QUALITY_FHD -> "1080p"
            QUALITY_HD  -> "720p"
            QUALITY_SD  -> "480p"
            QUALITY_LOW -> "360p"
            else        -> "Auto"
        }
        Log.d(TAG, "Dropping quality to $label (${currentMaxBitrate / 1000}kbps)")
        onQualityChanged?.invoke(label)
        applyBitrateLimit()
    }

    private fun raiseQuality() {
        val currentIdx = QUALITY_LADDER.indexOf(currentMaxBitrate)
        // indexOf is -1 for Auto and 0 for 4K, so both lead to Auto; otherwise the cap moves up
        // one rung, e.g. SD at index 3 becomes HD.
        if (currentIdx <= 0) {
            currentMaxBitrate = QUALITY_AUTO
        } else {
            currentMaxBitrate = QUALITY_LADDER[currentIdx - 1]
        }
        val label = when (currentMaxBitrate) {
            QUALITY_AUTO -> "Auto"
            QUALITY_4K   -> "4K"
            QUALITY_FHD  -> "1080p"
            QUALITY_HD   -> "720p"
            QUALITY_SD   -> "480p"
            else         -> "Auto"
        }
        Log.d(TAG, "Raising quality to $label")
        onQualityChanged?.invoke(label)
        applyBitrateLimit()
    }

    private fun applyBitrateLimit() {
        // With no selector, the cap is still tracked in currentMaxBitrate but nothing is applied
        // to playback.
        val selector = trackSelector ?: return
        selector.setParameters(
            selector.buildUponParameters().apply {
                // Auto lifts the limit to Int.MAX_VALUE and clears size constraints; any ladder
                // value fits in an Int, the largest being 20,000,000.
                if (currentMaxBitrate == QUALITY_AUTO) {
                    clearVideoSizeConstraints()
                    setMaxVideoBitrate(Int.MAX_VALUE)
                } else {
                    setMaxVideoBitrate(currentMaxBitrate.toInt())
                }
            }
        )
    }

    private fun getEstimatedBandwidth(): Double {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            // linkDownstreamBandwidthKbps is divided by 1000 to give Mbps; a missing network or
            // capabilities, or any exception, yields 0.0.
            val nc = cm.getNetworkCapabilities(cm.activeNetwork)
            (nc?.linkDownstreamBandwidthKbps?.toDouble() ?: 0.0) / 1000.0
        } catch (e: Exception) { 0.0 }
    }

    fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
    }

    fun destroy() {
        stopMonitoring()
        // Once the scope is cancelled, later launches in it never run, so this instance cannot
        // monitor again.
        scope.cancel()
    }

    /**
     * Same labels as dropQuality, including the HD cap set by the bandwidth check; QUALITY_AUTO
     * falls to the else branch.
     */
    fun getCurrentQualityLabel(): String = when (currentMaxBitrate) {
        QUALITY_4K   -> "4K"
        QUALITY_FHD  -> "1080p"
        QUALITY_HD   -> "720p"
        QUALITY_SD   -> "480p"
        QUALITY_LOW  -> "360p"
        else         -> "Auto"
    }
}
