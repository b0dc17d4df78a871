/*
 * Runs a four-page onboarding pager in which Next and Back move a single currentPage index, and
 * each move redraws the texts, buttons and dot indicators through renderPage. Next on the last
 * page, or Skip on any page, records a flag in private shared preferences and then opens
 * HomeActivity or ServerManagerActivity, depending on SmartEngine's servers, before finishing.
 * SplashActivity reads that same flag through hasCompleted to skip onboarding on later launches.
 */
package com.belletia.app.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.servers.ServerManagerActivity

/**
 * Onboarding flow shown once after login.
 * Walks the user through 4 pages:
 *   1. Welcome
 *   2. Buffer-Free Streaming
 *   3. Built-In VPN
 *   4. Pause & Rewind Live TV
 *
 * Finishing the last page or skipping completes onboarding and routes to
 * ServerManagerActivity (if no servers) or HomeActivity (if servers already configured).
 */
class WelcomeActivity : AppCompatActivity() {

    /**
     * Companion members need no instance, so SplashActivity can check the flag; both helpers use
     * the same file and key, and the flag reads false until it is first written.
     */
    companion object {
        private const val PREFS = "tvcentral_onboarding"
        private const val KEY_COMPLETED = "welcome_completed"

        fun hasCompleted(activity: AppCompatActivity): Boolean {
            return activity.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(KEY_COMPLETED, false)
        }

        /**
         * apply updates the in-memory value at once and writes to disk in the background, so a
         * hasCompleted call in the same process sees true right away.
         */
        fun markCompleted(activity: AppCompatActivity) {
            activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(KEY_COMPLETED, true).apply()
        }
    }

    private data class Page(
        val title: String,
        val subtitle: String,
        val highlight: String,
    )

    /**
     * The list order is the flow order; its last index turns Next into Get Started and hides Skip,
     * and its size sets the number of dots.
     */
    private val pages = listOf(
        Page(
            title = "Welcome to TvCentral",
            subtitle = "You're in. Let's show you what makes this different from every other IPTV app.",
            highlight = "Built for Fire Stick. Engineered for reliability."
        ),
        Page(
            title = "Buffer-Free Streaming",
            subtitle = "Nine layers of redundancy work in the background to make sure your picture never stops. Multi-provider failover, predictive pre-buffering, auto quality switching, and more.",
            highlight = "Other apps have one provider. You get four."
        ),
        Page(
            title = "Built-In VPN",
            subtitle = "TvCentral Shield activates automatically when you start watching. No second app, no extra subscription, no setup.",
            highlight = "Your ISP can't see what you're watching. They can't slow it down either."
        ),
        Page(
            title = "Pause & Rewind Live TV",
            subtitle = "DPAD-LEFT to rewind 10 seconds. DPAD-RIGHT to skip forward. Pause button works on live channels just like a DVR.",
            highlight = "Plus voice search, Kids Zone, 5 profiles, and 90+ free radio stations."
        )
    )

    /**
     * Always between 0 and pages.size - 1 because of the Next and Back handlers; it starts at 0 on
     * every onCreate.
     */
    private var currentPage = 0

    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtHighlight: TextView
    private lateinit var btnNext: Button
    private lateinit var btnSkip: TextView
    private lateinit var dotsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        txtTitle = findViewById(R.id.txt_welcome_title)
        txtSubtitle = findViewById(R.id.txt_welcome_subtitle)
        txtHighlight = findViewById(R.id.txt_welcome_highlight)
        btnNext = findViewById(R.id.btn_welcome_next)
        btnSkip = findViewById(R.id.btn_welcome_skip)
        dotsContainer = findViewById(R.id.welcome_dots)

        buildDots()
        renderPage(0)

        btnNext.setOnClickListener {
            // With 4 pages the last index is 3, so pages 0 to 2 advance and page 3 completes
            // onboarding.
            if (currentPage < pages.size - 1) {
                currentPage++
                renderPage(currentPage)
            } else {
                completeAndContinue()
            }
        }

        btnSkip.setOnClickListener {
            completeAndContinue()
        }
    }

    private fun buildDots() {
        dotsContainer.removeAllViews()
        for (i in pages.indices) {
            val dot = View(this)
            // Converts 10 dp to pixels; at density 2.0 each dot is 20 px square with 10 px margins
            // on each side.
            val size = (10 * dot.resources.displayMetrics.density).toInt()
            val lp = LinearLayout.LayoutParams(size, size)
            val margin = (5 * dot.resources.displayMetrics.density).toInt()
            lp.setMargins(margin, 0, margin, 0)
            dot.layoutParams = lp
            dot.background = dot.resources.getDrawable(android.R.drawable.presence_invisible, null)
            dotsContainer.addView(dot)
        }
        // Runs after the dots exist, so the first page's dot is highlighted from the start.
        updateDots()
    }

    private fun updateDots() {
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            // The current dot is fully opaque and 30% larger, and the others are 30% opaque at
            // normal size.
            dot.alpha = if (i == currentPage) 1.0f else 0.3f
            dot.scaleX = if (i == currentPage) 1.3f else 1.0f
            dot.scaleY = if (i == currentPage) 1.3f else 1.0f
        }
    }

    private fun renderPage(index: Int) {
        val page = pages[index]
        // One animation object is shared by all three texts, so they fade in together over 250 ms.
        val fade = AlphaAnimation(0f, 1f).apply { duration = 250 }
        txtTitle.text = page.title
        txtSubtitle.text = page.subtitle
        txtHighlight.text = page.highlight
        txtTitle.startAnimation(fade)
        txtSubtitle.startAnimation(fade)
        txtHighlight.startAnimation(fade)

        btnNext.text = if (index == pages.size - 1) "Get Started" else "Next"
        // On the last page Skip would call the same completeAndContinue as Get Started, and GONE
        // also frees its layout space.
        btnSkip.visibility = if (index == pages.size - 1) View.GONE else View.VISIBLE

        updateDots()
    }

    private fun completeAndContinue() {
        // Written first, so the next launch passes SplashActivity's onboarding check.
        markCompleted(this)

        // Route based on whether the user already has servers configured
        val engine = SmartEngine.get(this)
        engine.loadServers()
        val nextActivity = if (engine.hasServers()) {
            HomeActivity::class.java
        } else {
            ServerManagerActivity::class.java
        }

        startActivity(Intent(this, nextActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Back steps one page toward the start; on page 0 super is never called, so the activity stays
     * open.
     */
    override fun onBackPressed() {
        if (currentPage > 0) {
            currentPage--
            renderPage(currentPage)
        } else {
            // Don't allow leaving without completing onboarding
        }
    }
}
