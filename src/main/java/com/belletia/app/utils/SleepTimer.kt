/*
 * Runs one app-wide sleep timer whose state lives in the companion object, so every caller shares
 * a single countdown, fade and saved volume. start cancels any earlier run, saves the music volume
 * and ticks once a second. Near the end it hands the time left to startVolumeFade, which lowers
 * the music stream in steps. When the countdown ends, the stream is muted, the app's task is
 * finished, and the saved volume is written back two seconds later. cancel, release and the
 * showPicker dialog stop a run, and release and the picker may also restore the saved volume.
 */
package com.belletia.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.media.AudioManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class SleepTimer {
    companion object {
        private var timer: CountDownTimer? = null
        private var fadeTimer: CountDownTimer? = null
        /**
         * Stays -1 until the first start; only a value above zero is ever restored or allows a
         * fade to begin.
         */
        private var originalVolume = -1
        /**
         * Kept so release can tell whether the activity being destroyed is the one that started
         * the current run.
         */
        private var owner: Activity? = null
        var isRunning = false
            private set
        var remainingMinutes = 0
            private set

        private const val FADE_DURATION_MS = 5 * 60 * 1000L // 5 minutes to goodnight

        fun start(activity: Activity, minutes: Int) {
            // During a fade the volume is already lowered, so the one saved before it is kept.
            val fading = fadeTimer != null
            cancel()
            isRunning = true
            remainingMinutes = minutes
            owner = activity

            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (!fading) originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

            val totalMs = minutes * 60 * 1000L
            // Fade window: half the run when the run is five minutes or shorter, else the last
            // five minutes. Example: 4 min gives 240000 ms with the fade starting at 120000 ms
            // left; 30 min gives a fade starting at 300000 ms left.
            val fadeStartMs = if (totalMs <= FADE_DURATION_MS) totalMs / 2 else FADE_DURATION_MS

            timer = object : CountDownTimer(totalMs, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division floors to whole minutes, so 299999 ms left shows as 4.
                    remainingMinutes = (millisUntilFinished / 60000).toInt()
                    // The null check starts the fade only once per run, and a saved volume of 0
                    // leaves nothing to fade.
                    if (millisUntilFinished <= fadeStartMs && fadeTimer == null && originalVolume > 0) {
                        // Passing the time left makes the fade end together with this countdown.
                        startVolumeFade(activity, millisUntilFinished)
                    }
                }
                override fun onFinish() {
                    isRunning = false
                    remainingMinutes = 0
                    // Stopping the fade before muting keeps a later fade step from writing a
                    // nonzero volume after the mute.
                    fadeTimer?.cancel()
                    try {
                        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    } catch (_: Exception) {}
                    Toast.makeText(activity, "Sleep timer — goodnight!", Toast.LENGTH_LONG).show()
                    // Posted to the main looper, so the restore still runs after finishAffinity
                    // below has closed the task's activities.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Restore for next session
                            if (originalVolume > 0) am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
                        } catch (_: Exception) {}
                    }, 2000)
                    activity.finishAffinity()
                }
            }.start()

            Toast.makeText(activity, "Sleep timer: $minutes min (volume fades in last 5 min)", Toast.LENGTH_SHORT).show()
        }

        private fun startVolumeFade(activity: Activity, durationMs: Long) {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val startVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (startVol <= 0) return
            // Example: a 300000 ms fade gives a 15000 ms interval, and a starting volume of 10
            // becomes 9.5 at step 1, which is truncated to 9.
            val steps = 20
            val interval = durationMs / steps
            var currentStep = 0

            fadeTimer = object : CountDownTimer(durationMs, interval) {
                override fun onTick(millisUntilFinished: Long) {
                    currentStep++
                    val progress = currentStep.toFloat() / steps
                    val newVol = (startVol * (1f - progress)).toInt().coerceAtLeast(0)
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
                    } catch (_: Exception) {}
                }
                // Ticks can stop short of step 20, so the final zero is set here.
                override fun onFinish() {
                    try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0) } catch (_: Exception) {}
                }
            }.start()
        }

        /**
         * Stops both timers and clears the shared state but leaves the volume as it is, so callers
         * that want the volume back must restore it themselves.
         */
        fun cancel() {
            timer?.cancel()
            timer = null
            fadeTimer?.cancel()
            fadeTimer = null
            isRunning = false
            remainingMinutes = 0
            owner = null
        }

        /**
         * Ends a running timer when the activity that started it is destroyed, so the timer holds
         * no dead screen; a volume that was fading is put back.
         */
        fun release(activity: Activity) {
            if (activity !== owner || !isRunning) return
            // Checked before cancel, which nulls fadeTimer and would hide that a fade was under
            // way.
            if (fadeTimer != null && originalVolume > 0) {
                try {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
                } catch (_: Exception) {}
            }
            cancel()
        }

        fun showPicker(activity: Activity) {
            val options = arrayOf("15 minutes", "30 minutes", "45 minutes", "1 hour", "2 hours", "3 hours", "Cancel timer")
            // Each index matches options, and 0 marks the cancel entry.
            val values = intArrayOf(15, 30, 45, 60, 120, 180, 0)
            AlertDialog.Builder(activity)
                .setTitle(if (isRunning) "Sleep Timer ($remainingMinutes min left)" else "Sleep Timer")
                .setItems(options) { _, which ->
                    if (values[which] == 0) {
                        // cancel leaves the volume untouched, so the saved level is written back
                        // below whenever one above zero exists, whether or not a fade had begun.
                        cancel()
                        // Restore volume
                        if (originalVolume > 0) {
                            try {
                                val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
                            } catch (_: Exception) {}
                        }
                        Toast.makeText(activity, "Sleep timer cancelled", Toast.LENGTH_SHORT).show()
                    } else {
                        // start cancels any current run first, so a new choice replaces it.
                        start(activity, values[which])
                    }
                }.setNegativeButton("Close", null).show()
        }
    }
}
