/*
 * Shows a login form that checks credentials through AuthManager and then opens the home screen or
 * the server setup screen. onCreate skips the form when a session already exists. Otherwise it
 * binds the views in initViews and fades them in with animateIn, in that order, because both
 * attemptLogin and animateIn use the lateinit view fields. attemptLogin checks the trimmed input,
 * disables the button and waits for auth.login in a coroutine, then either navigates or shows the
 * error message with a shake. goToApp picks the next screen from SmartEngine's server list and
 * finishes this activity.
 */
package com.belletia.app.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.servers.ServerManagerActivity
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Set first in onCreate. The view fields below are only assigned in initViews, so reading them
     * on the already-logged-in path would throw UninitializedPropertyAccessException.
     */
    private lateinit var auth: AuthManager
    private lateinit var imgLogo: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var edtUsername: EditText
    private lateinit var edtPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var txtError: TextView
    private lateinit var txtVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = AuthManager.get(this)

        // If already logged in, go straight to app
        if (auth.isLoggedIn) {
            goToApp()
            // Returning here leaves every view field unbound, so nothing after this may touch them
            // on this path.
            return
        }

        initViews()
        animateIn()
    }

    private fun initViews() {
        imgLogo      = findViewById(R.id.img_login_logo)
        txtTitle     = findViewById(R.id.txt_login_title)
        txtSubtitle  = findViewById(R.id.txt_login_subtitle)
        edtUsername  = findViewById(R.id.edt_login_username)
        edtPassword  = findViewById(R.id.edt_login_password)
        btnLogin     = findViewById(R.id.btn_login)
        progressBar  = findViewById(R.id.progress_bar)
        txtError     = findViewById(R.id.txt_login_error)
        txtVersion   = findViewById(R.id.txt_version)

        txtVersion.text = "TvCentral v1.0"

        btnLogin.setOnClickListener { attemptLogin() }

        // Allow pressing enter on password field
        edtPassword.setOnEditorActionListener { _, _, _ ->
            attemptLogin()
            // Returning true consumes any editor action on the password field, not only Enter, and
            // each one triggers attemptLogin.
            true
        }
    }

    /**
     * Staggered fade-in: the logo starts at 200 ms and ends at 800 ms, and each later widget
     * starts 100 to 200 ms after the one before. The button starts at 900 ms, so everything is
     * fully visible by 1300 ms.
     */
    private fun animateIn() {
        imgLogo.alpha = 0f
        imgLogo.translationY = -20f
        imgLogo.animate().alpha(1f).translationY(0f)
            .setDuration(600).setStartDelay(200)
            .setInterpolator(DecelerateInterpolator()).start()

        txtTitle.alpha = 0f
        txtTitle.animate().alpha(1f).setDuration(500).setStartDelay(400).start()

        txtSubtitle.alpha = 0f
        txtSubtitle.animate().alpha(1f).setDuration(400).setStartDelay(600).start()

        edtUsername.alpha = 0f
        edtUsername.animate().alpha(1f).setDuration(400).setStartDelay(700).start()

        edtPassword.alpha = 0f
        edtPassword.animate().alpha(1f).setDuration(400).setStartDelay(800).start()

        btnLogin.alpha = 0f
        btnLogin.animate().alpha(1f).setDuration(400).setStartDelay(900).start()
    }

    private fun attemptLogin() {
        val username = edtUsername.text.toString().trim()
        // The password is trimmed too, so its leading and trailing spaces are dropped before
        // login, and an all-space password counts as empty.
        val password = edtPassword.text.toString().trim()

        // Only the first empty field is flagged and focused, and the username is checked first.
        if (username.isEmpty()) {
            edtUsername.error = "Enter your username"
            edtUsername.requestFocus()
            return
        }
        if (password.isEmpty()) {
            edtPassword.error = "Enter your password"
            edtPassword.requestFocus()
            return
        }

        // Disable button, show loading
        btnLogin.isEnabled = false
        // The button is re-enabled only on failure, because on success goToApp finishes the
        // activity.
        progressBar.visibility = View.VISIBLE
        txtError.visibility = View.GONE

        // lifecycleScope cancels this coroutine when the activity is destroyed and runs it on the
        // main thread, so the view updates after login are safe to make here.
        lifecycleScope.launch {
            val result = auth.login(username, password)
            // The spinner is hidden for both outcomes, before branching.
            progressBar.visibility = View.GONE

            if (result.success) {
                goToApp()
            } else {
                btnLogin.isEnabled = true
                txtError.text = result.message
                txtError.visibility = View.VISIBLE
                // Shake animation on error
                txtError.translationX = -10f
                // Shake sequence: -10 to 10, then to -5, then to 0, each leg 50 ms. The legs are
                // chained through withEndAction so each one starts after the previous ends, 150 ms
                // in total.
                txtError.animate().translationX(10f).setDuration(50)
                    .withEndAction {
                        txtError.animate().translationX(-5f).setDuration(50)
                            .withEndAction {
                                txtError.animate().translationX(0f).setDuration(50).start()
                            }.start()
                    }.start()
            }
        }
    }

    /**
     * Reached from onCreate when a session exists and after a successful login. loadServers runs
     * before hasServers is queried.
     */
    private fun goToApp() {
        // Check if servers are configured
        val engine = SmartEngine.get(this)
        engine.loadServers()

        val intent = if (engine.hasServers()) {
            Intent(this, HomeActivity::class.java)
        } else {
            Intent(this, ServerManagerActivity::class.java)
        }
        startActivity(intent)
        // Applies the fade to the transition just started. finish then removes the login screen
        // from the back stack.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * systemUiVisibility is deprecated, so the warning is suppressed. The flags are reapplied on
     * every focus gain because the system can clear them while focus is elsewhere. Sticky
     * immersive mode lets a swipe reveal the bars briefly.
     */
    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }
}
