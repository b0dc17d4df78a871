package com.belletia.app.engine

import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Live TV Time-Shift (Catch-Up Rewind)
 * ═════════════════════════════════════════════
 * Creates a large back-buffer (60s) so the user can rewind
 * live streams.
 *
 * HOW IT WORKS:
 * ═════════════
 * 1. Set DefaultLoadControl with large memory buffer
 * 2. Set back-buffer duration to 60_000 (60s)
 * 3. seekBackward / seekForward move by N seconds via player.seekTo()
 * 4. goToLive returns to the live edge via player.seekToDefaultPosition()
 */
object TimeShiftBuffer {

    // Buffer windows (ms)
    private const val MIN_BUFFER_MS = 15_000      // Minimum buffer to keep
    private const val MAX_BUFFER_MS = 50_000      // Maximum buffer
    private const val BACK_BUFFER_MS = 60_000     // Keep 60s of back-buffer for rewind
    private const val PLAYBACK_BUFFER_MS = 2500   // Start playback after 2.5s
    private const val PLAYBACK_REBUFFER_MS = 5000 // Resume after rebuffer (5s)

    /**
     * Keeps the back buffer from a keyframe, so rewinds inside it can decode without refetching.
     */
    private const val RETAIN_BACK_BUFFER_FROM_KEYFRAME = true

    /**
     * Build a DefaultLoadControl optimized for time-shift.
     *
     * networkBufferMs: override minimum buffer (never below MIN_BUFFER_MS)
     */
    fun buildLoadControl(networkBufferMs: Long? = null): LoadControl {
        // A null or smaller value becomes 15_000. For example, 20_000 gives min 20_000 and max
        // 60_000, while 10_000 gives 15_000 and 50_000.
        val minMs = (networkBufferMs?.toInt() ?: MIN_BUFFER_MS)
            .coerceAtLeast(MIN_BUFFER_MS)
        // Keeps max at least three times min. DefaultLoadControl rejects max below min, and both
        // playback thresholds must stay at or below min.
        val maxMs = maxOf(MAX_BUFFER_MS, minMs * 3)

        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                minMs,              // Min buffer while playing
                maxMs,              // Max buffer
                PLAYBACK_BUFFER_MS, // Start playback
                PLAYBACK_REBUFFER_MS // Resume after rebuffer
            )
            .setBackBuffer(
                BACK_BUFFER_MS,
                RETAIN_BACK_BUFFER_FROM_KEYFRAME
            ) // 60s back-buffer — this is what enables rewind!
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * Calculate how many ms behind live the player currently is.
     * Returns null if it can't be determined.
     */
    fun getBehindLiveMs(player: Player): Long? {
        // Position is only meaningful once media is loaded.
        if (player.playbackState != Player.STATE_READY &&
            player.playbackState != Player.STATE_BUFFERING
        ) return null

        val currentPos = player.currentPosition
        val duration = player.duration

        // For live streams, duration is usually TIME_UNSET
        if (duration == androidx.media3.common.C.TIME_UNSET || duration <= 0) {
            return null
        }

        val behindMs = duration - currentPos
        // Gaps under 3 s count as the live edge.
        return if (behindMs < 3000) 0L else behindMs // <3s = at live edge
    }

    /**
     * Jump back N seconds.
     *
     * seekBackward(player, 10) → go back 10 seconds
     */
    fun seekBackward(player: Player, seconds: Int = 10) {
        // Clamped at 0; for example, at 5_000 ms going back 10 s seeks to 0.
        val target = (player.currentPosition - seconds * 1000L)
            .coerceAtLeast(0)
        player.seekTo(target)
    }

    /**
     * Jump forward N seconds (clamped to the duration when known).
     */
    fun seekForward(player: Player, seconds: Int = 10) {
        val duration = player.duration
        // With no known duration there is no upper clamp.
        val target = if (duration == androidx.media3.common.C.TIME_UNSET || duration <= 0) {
            // No known duration to clamp to
            player.currentPosition + seconds * 1000L
        } else {
            (player.currentPosition + seconds * 1000L)
                .coerceAtMost(duration)
        }
        player.seekTo(target)
    }

    /**
     * Return to live edge.
     */
    fun goToLive(player: Player) {
        player.seekToDefaultPosition()
    }

    /**
     * Format behind-live time for display.
     * e.g. "-10s behind", "-1:30 behind", "LIVE"
     */
    fun formatBehindLive(behindMs: Long?): String {
        // Null, zero and negative values all show "LIVE".
        if (behindMs == null || behindMs <= 0) return "LIVE"
        val seconds = behindMs / 1000
        return if (seconds < 60) {
            "-${seconds}s behind"
        } else {
            // Seconds are truncated; for example, 90_500 ms gives "-1:30 behind".
            val min = seconds / 60
            val sec = seconds % 60
            "-${min}:${"%02d".format(sec)} behind"
        }
    }
}
