/*
 * Lets the user choose a server kind, enter a URL and, for most kinds, a username and password,
 * then tests a login before saving the server and opening the categories screen. onCreate skips
 * the setup entirely when a server is already saved. Otherwise it binds the views, fills the
 * spinner and wires the Connect button. The button checks the input and builds a ServerConfig, and
 * connect runs the login in a lifecycle coroutine. The spinner's label order must stay in step
 * with the position-to-ServerType mapping in setupListeners.
 */
package com.belletia.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.belletia.app.BelleTiaApp
import com.belletia.app.R
import com.belletia.app.api.IPTVClient
import com.belletia.app.models.ServerConfig
import com.belletia.app.models.ServerType
import com.belletia.app.ui.categories.CategoriesActivity

import kotlinx.coroutines.launch

class ServerSetupActivity : AppCompatActivity() {

    private lateinit var spinnerType: Spinner
    private lateinit var edtServer: EditText
    private lateinit var edtUsername: EditText
    private lateinit var edtPassword: EditText
    private lateinit var btnConnect: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutCredentials: LinearLayout
    private lateinit var txtStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_setup)
        // When a server is already saved, this opens CategoriesActivity and returns before
        // initViews, so the lateinit views are never assigned on this path and must not be touched
        // afterwards.
        if (BelleTiaApp.hasServer()) {
            startActivity(Intent(this, CategoriesActivity::class.java)); finish(); return
        }
        initViews(); setupSpinner(); setupListeners()
    }

    private fun initViews() {
        spinnerType      = findViewById(R.id.spinner_server_type)
        edtServer        = findViewById(R.id.edt_server)
        edtUsername      = findViewById(R.id.edt_username)
        edtPassword      = findViewById(R.id.edt_password)
        btnConnect       = findViewById(R.id.btn_connect)
        progressBar      = findViewById(R.id.progress_bar)
        layoutCredentials= findViewById(R.id.layout_credentials)
        txtStatus        = findViewById(R.id.txt_status)
    }

    private fun setupSpinner() {
        // The array index is the spinner position: 0 to 3 map to ServerType in setupListeners, and
        // index 1 is also the M3U check in onItemSelected, so a reorder must update both places.
        val types = arrayOf("Xtream Codes", "M3U Playlist", "EZServer", "OTR / FastoCloud")
        spinnerType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types)
        spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 1 (M3U) only hides the credential fields; any text already typed in
                // them is still trimmed and passed into ServerConfig.
                if (pos == 1) {
                    layoutCredentials.visibility = View.GONE
                    edtServer.hint = "M3U Playlist URL"
                } else {
                    layoutCredentials.visibility = View.VISIBLE
                    edtServer.hint = "Server URL (e.g. http://example.com:8080)"
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun setupListeners() {
        btnConnect.setOnClickListener {
            val serverUrl = edtServer.text.toString().trim()
            if (serverUrl.isEmpty()) { edtServer.error = "Server URL is required"; return@setOnClickListener }
            // Any position outside 0 to 3 falls back to XTREAM_CODES.
            val type = when (spinnerType.selectedItemPosition) {
                0 -> ServerType.XTREAM_CODES
                1 -> ServerType.M3U
                2 -> ServerType.EZSERVER
                3 -> ServerType.OTR
                else -> ServerType.XTREAM_CODES
            }
            val username = edtUsername.text.toString().trim()
            val password = edtPassword.text.toString().trim()
            // Every type except M3U needs both fields. Each empty field is flagged separately, so
            // one click shows all missing entries.
            if (type != ServerType.M3U && (username.isEmpty() || password.isEmpty())) {
                if (username.isEmpty()) edtUsername.error = "Username required"
                if (password.isEmpty()) edtPassword.error = "Password required"
                return@setOnClickListener
            }
            connect(ServerConfig(serverUrl = serverUrl, username = username, password = password, type = type))
        }
    }

    private fun connect(config: ServerConfig) {
        progressBar.visibility = View.VISIBLE
        // Disabling the button stops a second click from starting a parallel login while one is
        // pending; each failure branch below enables it again.
        btnConnect.isEnabled = false
        txtStatus.text = "Connecting..."
        txtStatus.visibility = View.VISIBLE

        val client = IPTVClient(config)
        // lifecycleScope ties the coroutine to this activity, so the login work is cancelled if
        // the activity is destroyed.
        lifecycleScope.launch {
            try {
                val loggedIn = client.login()
                if (loggedIn) {
                    txtStatus.text = "Connected!"
                    // The config is saved here only after login returns true, then the activity
                    // finishes so Back does not return to setup.
                    BelleTiaApp.saveServer(config)
                    startActivity(Intent(this@ServerSetupActivity, CategoriesActivity::class.java))
                    finish()
                } else {
                    txtStatus.text = "Login failed. Check your credentials."
                    btnConnect.isEnabled = true
                }
            } catch (e: Exception) {
                // The exception's message is shown as is, and the button is enabled again for a
                // retry.
                txtStatus.text = "Error: ${e.message}"
                btnConnect.isEnabled = true
            } finally {
                // Runs on success, failure and error alike, so the progress bar never stays
                // visible.
                progressBar.visibility = View.GONE
            }
        }
    }
}
