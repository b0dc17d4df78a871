/*
 * Home screen of the app. onCreate binds the views, fills in the account panel, wires the
 * navigation tiles and the settings button, starts background loads for the last-watched item, the
 * announcement ticker and the update check, then applies theme colours and the start-up parental
 * lock. The SmartEngine and AuthManager singletons are fetched once in onCreate and reused by the
 * account panel, the speed test, restore and logout. Each background task runs on lifecycleScope,
 * does its blocking work on Dispatchers.IO and touches views only after returning to the main
 * thread, so it is cancelled when the activity is destroyed. Every settings action comes from one
 * list dialog, where the position of an option picks the branch that runs.
 */
package com.belletia.app.ui.home

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.belletia.app.R
import com.belletia.app.auth.LoginActivity
import com.belletia.app.ui.categories.CategoriesActivity
import com.belletia.app.ui.categories.CategoryPreferencesActivity
import com.belletia.app.ui.categories.FavoritesActivity
import com.belletia.app.ui.categories.KidsZoneActivity
import com.belletia.app.ui.categories.RadioActivity
import com.belletia.app.ui.categories.SearchActivity
import com.belletia.app.ui.epg.EpgGridActivity
import com.belletia.app.ui.parental.ParentalManager
import com.belletia.app.ui.parental.ParentalSettingsActivity
import com.belletia.app.ui.parental.PinDialog
import com.belletia.app.ui.servers.ServerManagerActivity
import com.belletia.app.utils.KidsMode
import com.belletia.app.utils.ThemeManager
import com.belletia.app.utils.UpdateManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class HomeActivity : AppCompatActivity() {

    private lateinit var btnSettings: ImageButton
    
    private lateinit var txtWelcome: TextView
    private lateinit var txtPlan: TextView
    private lateinit var txtExpiry: TextView
    private lateinit var txtDeviceInfo: TextView
    private lateinit var newsTickerBar: View
    private lateinit var txtNewsTicker: TextView
    private lateinit var resumeBar: View
    private lateinit var txtResumeTitle: TextView
    /**
     * Assigned in onCreate before any listener can fire. The speed test checks this engine for
     * servers, and a successful restore reloads its servers.
     */
    private lateinit var engine: com.belletia.app.engine.SmartEngine
    /**
     * Supplies the username, plan and expiry for the account panel, and is logged out from the
     * settings menu.
     */
    private lateinit var auth: com.belletia.app.auth.AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Servers are loaded on every creation, including each recreate() after a theme change.
        engine = com.belletia.app.engine.SmartEngine.get(this)
        engine.loadServers()
        auth = com.belletia.app.auth.AuthManager.get(this)

        // This must come before every setup call, because those methods read the lateinit view
        // fields and would throw UninitializedPropertyAccessException if the fields were still
        // unset.
        initViews()
        setupAccountInfo()
        setupTiles()
        setupSettings()
        setupQuickResume()
        loadNewsTicker()
        applyTheme()
        // Runs after the screen is built, so the PIN dialog opens over the finished home content.
        // Cancelling the dialog closes the activity.
        checkParentalLock()
        checkForUpdates()

        // Focus on Live TV tile
        findViewById<View>(R.id.tile_live).requestFocus()
    }

    private fun initViews() {
        btnSettings = findViewById(R.id.nav_settings)
        
        txtWelcome = findViewById(R.id.txt_welcome)
        txtPlan = findViewById(R.id.txt_plan)
        txtExpiry = findViewById(R.id.txt_expiry)
        txtDeviceInfo = findViewById(R.id.txt_device_info)
        newsTickerBar = findViewById(R.id.news_ticker_bar)
        txtNewsTicker = findViewById(R.id.txt_news_ticker)
        resumeBar = findViewById(R.id.resume_bar)
        txtResumeTitle = findViewById(R.id.txt_resume_title)
    }

    private fun setupAccountInfo() {
        // A null username shows as "Guest".
        val username = auth.username ?: "Guest"
        txtWelcome.text = "Welcome, $username"

        val plan = auth.plan.uppercase()
        txtPlan.text = plan

        val expiry = auth.expiry
        if (expiry > 0L) {
            val now = System.currentTimeMillis()
            // Integer division truncates toward zero. An expiry 36 hours ahead gives 1 ("Expires
            // tomorrow"), 10.5 days ahead gives 10 and shows the date, and anything under one full
            // day, including a past expiry, gives 0 or less ("Expired").
            val daysLeft = ((expiry - now) / (24 * 60 * 60 * 1000)).toInt()
            val sdf = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
            txtExpiry.text = when {
                daysLeft <= 0 -> "Expired"
                daysLeft == 1 -> "Expires tomorrow"
                daysLeft <= 7 -> "Expires in $daysLeft days"
                else -> "Expires ${sdf.format(Date(expiry))}"
            }
            // Red covers 3 days or fewer, including expired accounts. Otherwise the text colour is
            // left as it was.
            if (daysLeft <= 3) txtExpiry.setTextColor(0xFFFF6666.toInt())
        } else {
            txtExpiry.text = "Lifetime"
            txtExpiry.setTextColor(0xFF4CAF50.toInt())
        }

        txtDeviceInfo.text = "Device: ${android.os.Build.MODEL}"
    }

    /**
     * Called from both onCreate and onResume, so it runs twice on first start. Each run replaces
     * the bar's click and focus listeners rather than adding to them. With no history the bar's
     * visibility is not changed here.
     */
    private fun setupQuickResume() {
        lifecycleScope.launch {
            try {
                val lastWatched = withContext(Dispatchers.IO) {
                    val db = com.belletia.app.db.AppDatabase.get(this@HomeActivity)
                    // Only the first element of the returned list is used.
                    db.iptvDao().getRecentHistory(1)
                }
                if (lastWatched.isNotEmpty()) {
                    val item = lastWatched[0]
                    txtResumeTitle.text = item.name
                    resumeBar.visibility = View.VISIBLE
                    resumeBar.setOnClickListener {
                        // The extras go under plain string keys, so a key renamed here must also
                        // be renamed wherever the player reads it.
                        startActivity(Intent(this@HomeActivity, com.belletia.app.ui.player.PlayerActivity::class.java).apply {
                            putExtra("stream_url", item.streamUrl)
                            putExtra("stream_name", item.name)
                            putExtra("stream_id", item.streamId)
                        })
                    }
                    // The bar has its own focus colour swap, so remote-control focus on it can be
                    // seen.
                    resumeBar.setOnFocusChangeListener { v, focused ->
                        v.setBackgroundColor(if (focused) 0xFF1A2545.toInt() else 0xFF12122A.toInt())
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * An empty result at any stage (network error, non-success status, bad JSON, missing field)
     * leaves the ticker bar as it is. The inner catch covers the request and parsing, and the
     * outer one covers the view updates.
     */
    private fun loadNewsTicker() {
        lifecycleScope.launch {
            try {
                val ticker = withContext(Dispatchers.IO) {
                    try {
                        // A new client with 5-second connect and read timeouts is built on every
                        // call, which limits how long a slow server can hold the IO thread.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS).build()
                        val request = Request.Builder()
                            .url("https://streambox.example/api/announcement").build()
                        // use closes the response whether the block returns normally or throws.
                        client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                // A null body is parsed as an empty string. An empty or non-object
                                // body makes this line throw, and the surrounding catch turns that
                                // into "".
                                val json = com.google.gson.JsonParser.parseString(
                                    response.body?.string() ?: "").asJsonObject
                                json.get("message")?.asString ?: ""
                            } else ""
                        }
                    } catch (_: Exception) { "" }
                }
                if (ticker.isNotEmpty()) {
                    txtNewsTicker.text = ticker
                    // Selecting the TextView is what lets a marquee-ellipsized TextView scroll
                    // without holding focus.
                    txtNewsTicker.isSelected = true
                    newsTickerBar.visibility = View.VISIBLE
                }
            } catch (_: Exception) {}
        }
    }

    private fun setupTiles() {
        val tileLive = findViewById<View>(R.id.tile_live)
        val tileVod = findViewById<View>(R.id.tile_vod)
        val tileSeries = findViewById<View>(R.id.tile_series)
        val tileGuide = findViewById<View>(R.id.tile_guide)
        val tileSearch = findViewById<View>(R.id.tile_search)
        val tileFavorites = findViewById<View>(R.id.tile_favorites)
        val tileCatchup = findViewById<View>(R.id.tile_catchup)
        val tileRadio = findViewById<View>(R.id.tile_radio)
        val tileKids = findViewById<View>(R.id.tile_kids)

        // This list is used only to attach the focus animation. Each tile gets its own click
        // listener below.
        val allTiles = listOf(tileLive, tileVod, tileSeries, tileGuide, tileSearch, tileFavorites, tileCatchup, tileRadio, tileKids)

        // Scale animation on focus
        for (tile in allTiles) {
            // A focused tile grows to 105% over 150 ms and its elevation goes from 4 to 16. Losing
            // focus reverses both.
            tile.setOnFocusChangeListener { v, hasFocus ->
                val scale = if (hasFocus) 1.05f else 1.0f
                v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
                v.elevation = if (hasFocus) 16f else 4f
            }
        }

        // Click handlers
        tileLive.setOnClickListener {
            // Live, VOD and series all open CategoriesActivity and differ only in the "mode"
            // extra.
            startActivity(Intent(this, CategoriesActivity::class.java).apply {
                putExtra("mode", "live")
            })
        }

        tileVod.setOnClickListener {
            startActivity(Intent(this, CategoriesActivity::class.java).apply {
                putExtra("mode", "vod")
            })
        }

        tileSeries.setOnClickListener {
            startActivity(Intent(this, CategoriesActivity::class.java).apply {
                putExtra("mode", "series")
            })
        }

        tileGuide.setOnClickListener {
            startActivity(Intent(this, EpgGridActivity::class.java))
        }

        tileSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        tileFavorites.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }

        // Opens the same screen as the guide tile, with no extras.
        tileCatchup.setOnClickListener {
            startActivity(Intent(this, EpgGridActivity::class.java))
        }

        tileRadio.setOnClickListener {
            startActivity(Intent(this, RadioActivity::class.java))
        }

        tileKids.setOnClickListener {
            startActivity(Intent(this, KidsZoneActivity::class.java))
        }
        // A long press opens Kids Zone with "locked_mode" set. The first time, it asks for a new
        // PIN. After that it launches straight away without asking for the PIN.
        tileKids.setOnLongClickListener {
            val kidsMode = KidsMode.get(this)
            if (!kidsMode.hasPin()) {
                val pinInput = android.widget.EditText(this).apply {
                    hint = "Set a 4-digit parent PIN"
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
                AlertDialog.Builder(this)
                    .setTitle("Set Kids Mode PIN")
                    .setMessage("Set a PIN to lock your child in Kids Mode. They won't be able to exit without it.")
                    .setView(pinInput)
                    .setPositiveButton("Set & Launch") { _, _ ->
                        val pin = pinInput.text.toString()
                        // Only the length is checked. The numeric input type limits the keyboard
                        // to digits, so "12345" is accepted, while "123" shows a toast and the
                        // dialog closes without launching.
                        if (pin.length >= 4) {
                            kidsMode.setPin(pin)
                            startActivity(Intent(this, KidsZoneActivity::class.java).apply {
                                putExtra("locked_mode", true)
                            })
                        } else {
                            Toast.makeText(this, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                startActivity(Intent(this, KidsZoneActivity::class.java).apply {
                    putExtra("locked_mode", true)
                })
            }
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            true
        }
    }

    private fun setupSettings() {
        btnSettings.setOnClickListener {
            // Check parental control for settings access
            val parental = ParentalManager.get(this)
            // A PIN is asked for only when parental control is enabled and settings locking is on.
            // Otherwise the menu opens directly.
            if (parental.isEnabled() && parental.shouldLockSettings()) {
                // The lambda reports whether the PIN matched, and the menu opens only on a match.
                PinDialog(this, "Enter PIN", "PIN required for settings", { pin ->
                    if (parental.verifyPin(pin)) {
                        showSettingsMenu()
                        true
                    } else {
                        false
                    }
                }).show()
            } else {
                showSettingsMenu()
            }
        }

    }

    private fun showSettingsMenu() {
        // The positions in this array must match the numbered branches in the when below.
        // Inserting or reordering an option without updating both makes the wrong action run.
        val options = arrayOf(
            "Server Manager",
            "My Categories",
            "Parental Controls",
            "Speed Test",
            "Network Diagnostics",
            "Theme",
            "Backup Settings",
            "Restore Settings",
            "About",
            "Logout"
        )

        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> startActivity(Intent(this, ServerManagerActivity::class.java))
                    1 -> startActivity(Intent(this, CategoryPreferencesActivity::class.java))
                    2 -> startActivity(Intent(this, ParentalSettingsActivity::class.java))
                    3 -> runSpeedTest()
                    4 -> {
                        val diag = com.belletia.app.utils.NetworkDiagnostics(this)
                        diag.showDiagnosticsDialog(this)
                    }
                    5 -> showThemePicker()
                    6 -> backupSettings()
                    7 -> restoreSettings()
                    8 -> showAbout()
                    // Logs out, opens the login screen and finishes this activity, so Back does
                    // not return to the home screen.
                    9 -> {
                        auth.logout()
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                }
            }
            .show()
    }

    private fun runSpeedTest() {
        // With no servers, a toast is shown and no dialog or background work starts.
        if (!engine.hasServers()) {
            Toast.makeText(this, "No servers configured", Toast.LENGTH_SHORT).show()
            return
        }
        // Cancel only closes the dialog. The test coroutine keeps running and still writes its
        // result into it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Speed Test")
            .setMessage("Testing all servers...")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .setCancelable(true)
            .create()
        dialog.show()
        // A button added after show() never appears, so OK exists from the start, hidden until
        // the results are in.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
        
        lifecycleScope.launch {
            try {
                val results = withContext(Dispatchers.IO) {
                    val speedTest = com.belletia.app.utils.SpeedTest(this@HomeActivity)
                    speedTest.testAllServers()
                }
                if (results.isEmpty()) {
                    dialog.setMessage("No servers to test.")
                } else {
                    val msg = StringBuilder()
                    for (r in results) {
                        msg.appendLine("${com.belletia.app.utils.SpeedTest.getStatusEmoji(r.status)} ${r.serverName}")
                        // Only the status string "failed" skips the speed line. Any other status
                        // prints speed and latency.
                        if (r.status != "failed") {
                            // String.format uses the default locale, so 12.34 Mbps prints as
                            // "12.3", or "12,3" in comma-decimal locales.
                            msg.appendLine("   Speed: ${String.format("%.1f", r.speedMbps)} Mbps  |  Ping: ${r.latencyMs}ms")
                        } else {
                            msg.appendLine("   Connection failed")
                        }
                        msg.appendLine()
                    }
                    // trim drops the blank line appended after the last server.
                    dialog.setMessage(msg.toString().trim())
                }
            } catch (e: Exception) {
                dialog.setMessage("Speed test error: ${e.message}")
            }
            // Reached after a result, an empty list or an error alike, so OK appears once the test
            // ends either way.
            try {
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
            } catch (_: Exception) {}
        }
    }

    /**
     * The file is written on the IO dispatcher. A null return from saveBackupToFile is reported as
     * failure.
     */
    private fun backupSettings() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                val backupMgr = com.belletia.app.utils.BackupManager(this@HomeActivity)
                backupMgr.saveBackupToFile()
            }
            Toast.makeText(this@HomeActivity,
                if (result != null) "Backup saved!" else "Backup failed",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The backup list is read on the main thread before the dialog opens. With no files, only a
     * toast is shown.
     */
    private fun restoreSettings() {
        val backupMgr = com.belletia.app.utils.BackupManager(this)
        val files = backupMgr.listBackups()
        if (files.isEmpty()) {
            Toast.makeText(this, "No backups found", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Restore from Backup")
            .setItems(files.map { it.name }.toTypedArray()) { _, which ->
                val ok = backupMgr.restoreFromFile(files[which].absolutePath)
                Toast.makeText(this, if (ok) "Restored!" else "Restore failed", Toast.LENGTH_SHORT).show()
                // The engine's servers are reloaded only after a successful restore.
                if (ok) engine.loadServers()
            }
            .show()
    }

    /**
     * Builds the about text from the app version, the logo cache size and the last EPG refresh
     * time. The neutral button clears the logo cache without closing anything else.
     */
    private fun showAbout() {
        val mgr = UpdateManager(this)
        val version = mgr.getCurrentVersion()
        
        val logoCache = com.belletia.app.utils.LogoCache.get(this)
        val epgManager = com.belletia.app.utils.EpgRefreshManager.get(this)
        
        // The cache size is shown with one decimal, formatted in the default locale.
        val cacheSize = String.format("%.1f", logoCache.getCacheSizeMB())
        val lastEpg = epgManager.getLastRefreshTime()
        
        val message = buildString {
            append("Version $version\n\n")
            append("All Your Channels. One App.\n\n")
            append("Logo cache: ${cacheSize} MB\n")
            append("EPG last refresh: $lastEpg\n\n")
            append("© 2026 StreamBox")
        }
        
        AlertDialog.Builder(this)
            .setTitle("StreamBox")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setNeutralButton("Clear Cache") { _, _ ->
                logoCache.clearCache()
                Toast.makeText(this,
                    "Cache cleared!", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun showThemePicker() {
        val mgr = ThemeManager.get(this)
        val themes = mgr.getThemeNames()
        val names = themes.map { it.second }.toTypedArray()
        // indexOfFirst gives -1 when the saved key is not in the list, and coerceAtLeast(0) then
        // preselects the first theme.
        val current = themes.indexOfFirst { it.first == mgr.getSelectedThemeKey() }

        AlertDialog.Builder(this)
            .setTitle("Choose Theme")
            .setSingleChoiceItems(names, current.coerceAtLeast(0)) { dialog, which ->
                mgr.setTheme(themes[which].first)
                dialog.dismiss()
                Toast.makeText(this,
                    "Theme: ${names[which]}. Restart app to see changes.",
                    Toast.LENGTH_SHORT).show()
                // Recreate to apply theme
                recreate()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Colours only some views. The root background and the live, VOD and series tiles use the
     * surface colour. The guide, search, favorites and catch-up tiles use the lighter surface
     * colour. The radio and kids tiles keep their layout colours. Each tile lookup has its own
     * catch, so one failure does not stop the rest, and any other failure leaves the layout
     * colours as they are.
     */
    private fun applyTheme() {
        try {
            val mgr = ThemeManager.get(this)
            val theme = mgr.getSelectedTheme()

            // Apply to root
            val root = findViewById<View>(android.R.id.content)
            root?.setBackgroundColor(theme.backgroundInt())

            // Apply to card backgrounds
            val cardIds = listOf(R.id.tile_live, R.id.tile_vod, R.id.tile_series)
            for (id in cardIds) {
                try {
                    val card = findViewById<View>(id)
                    card?.setBackgroundColor(theme.surfaceInt())
                } catch (_: Exception) {}
            }

            val featureCardIds = listOf(R.id.tile_guide, R.id.tile_search, R.id.tile_favorites, R.id.tile_catchup)
            for (id in featureCardIds) {
                try {
                    val card = findViewById<View>(id)
                    card?.setBackgroundColor(theme.surfaceLightInt())
                } catch (_: Exception) {}
            }

            // Apply primary color to plan text
            txtPlan.setTextColor(theme.primaryInt())
        } catch (_: Exception) {}
    }

    private fun checkParentalLock() {
        val parental = ParentalManager.get(this)
        // The dialog appears only when the app is locked and locking on start is enabled. A
        // matching PIN reports true to the dialog, and cancelling finishes the activity.
        if (parental.isLocked() && parental.shouldLockOnStart()) {
            PinDialog(this, "StreamBox Locked", "Enter PIN to continue",
                onPinEntered = { pin -> parental.verifyPin(pin) },
                onCancel = { finish() }
            ).show()
        }
    }

    /**
     * Refreshes the resume bar when coming back to the home screen, for example after the player
     * closes.
     */
    override fun onResume() {
        super.onResume()
        setupQuickResume()
    }

    /**
     * The immersive flags are set again each time the window regains focus, so the system bars are
     * hidden again after dialogs or other windows close.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * No dispatcher switch is made here, so the threading of the check is left to UpdateManager. A
     * null result shows nothing.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch {
            val mgr = UpdateManager(this@HomeActivity)
            val update = mgr.checkForUpdate("https://streambox.example")
            if (update != null) {
                mgr.showUpdateDialog(update)
            }
        }
    }
}
