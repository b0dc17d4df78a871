/*
 * Shows the launch screen, brings its logo, title, subtitle and loading bar in with staggered
 * animations, then after 2500 ms opens exactly one next screen and finishes. The routing checks
 * run in order: login first, then the onboarding flag kept by WelcomeActivity, then whether
 * SmartEngine reports any servers, choosing HomeActivity or ServerManagerActivity. The delayed
 * task sits on a main-looper Handler that onDestroy clears, and the window is made immersive again
 * whenever it regains focus.
 */
package com.belletia.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.belletia.app.R
import com.belletia.app.auth.AuthManager
import com.belletia.app.auth.LoginActivity
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.servers.ServerManagerActivity
import com.belletia.app.ui.welcome.WelcomeActivity

class SplashActivity : AppCompatActivity() {
    /**
     * Posts to the main thread so the delayed block can start activities; kept as a field so
     * onDestroy can drop the pending post.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.img_splash_logo)
        val title = findViewById<TextView>(R.id.txt_splash_title)
        val subtitle = findViewById<TextView>(R.id.txt_splash_subtitle)
        val loadingBar = findViewById<View>(R.id.loading_bar)

        // Animate logo
        logo.alpha = 0f
        logo.animate().alpha(1f).setDuration(800).setStartDelay(200).start()

        // Animate title
        title.alpha = 0f
        title.translationY = 30f
        title.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(600).start()

        // Animate subtitle
        subtitle.alpha = 0f
        subtitle.animate().alpha(1f).setDuration(500).setStartDelay(900).start()

        // Animate loading bar
        loadingBar.scaleX = 0f
        // The last animation ends at 500 + 1500 = 2000 ms, so every entrance finishes before
        // navigation fires at 2500 ms.
        loadingBar.animate().scaleX(1f).setDuration(1500).setStartDelay(500)
            .setInterpolator(DecelerateInterpolator()).start()

        // Navigate after delay — skip Welcome on subsequent launches
        handler.postDelayed({
            val authManager = AuthManager.get(this)
            // A logged-out user goes to login even if onboarding was done before, and servers are
            // checked only when both earlier tests pass.
            val nextActivity = when {
                !authManager.isLoggedIn -> LoginActivity::class.java
                !WelcomeActivity.hasCompleted(this) -> WelcomeActivity::class.java
                else -> {
                    // Route to Home or ServerManager based on whether servers exist.
                    val engine = SmartEngine.get(this)
                    // Called before hasServers, the same order WelcomeActivity.completeAndContinue
                    // follows.
                    engine.loadServers()
                    if (engine.hasServers()) HomeActivity::class.java
                    else ServerManagerActivity::class.java
                }
            }
            startActivity(Intent(this, nextActivity))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            // Finishing takes the splash off the back stack, so Back from the next screen does not
            // return here.
            finish()
        }, 2500)
    }

    /** A splash left or recreated before 2500 ms opens nothing; only the live one routes. */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Set again on every focus gain, such as after a dialog closes, so the status and
            // navigation bars stay hidden and content is laid out beneath them.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }
}
