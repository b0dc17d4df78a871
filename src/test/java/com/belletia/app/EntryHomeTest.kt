/*
 * Robolectric tests that drive the entry screens (splash, login, welcome and home) and the home
 * settings menu the way a user would, checking texts, started intents and stored state. Singletons
 * are reset before and after each test, and every MockWebServer started through provider is shut
 * down afterwards, so tests don't see each other's state. Network steps run against local mock
 * servers, a closed port or a socket that never answers. TestSupport.waitFor holds each test until
 * background work has shown its result.
 */
package com.belletia.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.belletia.app.auth.AuthManager
import com.belletia.app.auth.LoginActivity
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.FavoriteEntity
import com.belletia.app.db.HistoryEntity
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.categories.CategoriesActivity
import com.belletia.app.ui.categories.CategoryPreferencesActivity
import com.belletia.app.ui.categories.FavoritesActivity
import com.belletia.app.ui.categories.KidsZoneActivity
import com.belletia.app.ui.categories.RadioActivity
import com.belletia.app.ui.categories.SearchActivity
import com.belletia.app.ui.epg.EpgGridActivity
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.parental.ParentalManager
import com.belletia.app.ui.parental.ParentalSettingsActivity
import com.belletia.app.ui.parental.PinDialog
import com.belletia.app.ui.player.PlayerActivity
import com.belletia.app.ui.servers.ServerManagerActivity
import com.belletia.app.ui.splash.SplashActivity
import com.belletia.app.ui.welcome.WelcomeActivity
import com.belletia.app.utils.BackupManager
import com.belletia.app.utils.CrashReporter
import com.belletia.app.utils.LogoCache
import com.belletia.app.utils.NetworkDiagnostics
import com.belletia.app.utils.ThemeManager
import com.belletia.app.utils.UpdateManager
import com.belletia.stubs.AuthServerStub
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryHomeTest {
    /**
     * Read on each use so it is always the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every mock server a test starts; tearDown shuts them all down.
     */
    private val servers = mutableListOf<MockWebServer>()

    /**
     * Resetting before and after keeps singletons such as AuthManager, SmartEngine and
     * ParentalManager from carrying state between tests.
     */
    @Before fun setUp() = TestSupport.resetSingletons()
    @After fun tearDown() {
        servers.forEach { it.shutdown() }
        TestSupport.resetSingletons()
    }

    /**
     * Pops the next started intent from the shadow, so each call consumes one; null when nothing
     * further was started.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun nextClass(a: Activity) = next(a)?.component?.className
    /**
     * Builds a HomeActivity and runs it through create, start and resume.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Empty when the dialog has no message, so substring checks never meet null.
     */
    private fun message(d: AlertDialog) = shadowOf(d).message?.toString() ?: ""

    /**
     * Clicks the settings nav item and picks entry which; the indexes follow the menu order
     * checked in settingsMenuOpensScreensAndLogsOut, e.g. 3 is Speed Test and 9 is Logout.
     */
    private fun openSettings(home: HomeActivity, which: Int): AlertDialog {
        home.findViewById<View>(R.id.nav_settings).performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(menu).clickOnItem(which)
        return menu
    }

    /**
     * Presses one keypad button per digit; for '7', '7' - '0' is 7, which picks btn_7.
     */
    private fun PinDialog.type(pin: String) {
        val ids = intArrayOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)
        pin.forEach { findViewById<Button>(ids[it - '0']).performClick() }
    }

    /**
     * Compares four colors with the theme's values: the window background, the live and guide
     * tiles, and the plan text.
     */
    private fun assertTheme(home: HomeActivity, key: String) {
        val t = ThemeManager.THEMES.getValue(key)
        // Expects these backgrounds to be plain ColorDrawables; any other drawable makes the cast
        // throw.
        fun bg(id: Int) = (home.findViewById<View>(id).background as ColorDrawable).color
        assertEquals(t.backgroundInt(), bg(android.R.id.content))
        assertEquals(t.surfaceInt(), bg(R.id.tile_live))
        assertEquals(t.surfaceLightInt(), bg(R.id.tile_guide))
        assertEquals(t.primaryInt(), home.findViewById<TextView>(R.id.txt_plan).currentTextColor)
    }

    /**
     * Starts a MockWebServer that answers every request through answer, and records it for
     * shutdown.
     */
    private fun provider(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start()
        servers += this
    }

    /**
     * Binds an ephemeral local port and closes it at once, leaving a port that nothing listens on.
     */
    private fun closedPort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    // ---- Splash ----

    @Test
    fun splashOpensLoginAfterDelayWhenNotLoggedIn() {
        // Marks onboarding as done so the splash has only the login check left to decide its
        // target.
        app.getSharedPreferences("tvcentral_onboarding", 0).edit().putBoolean("welcome_completed", true).commit()
        // Taken before setup so the wait below counts from launch.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        listOf(R.id.img_splash_logo, R.id.txt_splash_title, R.id.txt_splash_subtitle, R.id.loading_bar)
            .forEach { assertNotNull(splash.findViewById(it)) }
        // Idles until 2400 ms after launch with nothing started, then 200 ms more must bring
        // LoginActivity, so the splash delay ends between 2400 and 2600 ms.
        ShadowLooper.idleMainLooper(start + 2400 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        assertNull(next(splash))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(LoginActivity::class.java.name, nextClass(splash))
        assertTrue(splash.isFinishing)

        // A splash torn down before its delay must not start anything afterwards.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.pause().stop().destroy()
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertNull(next(left.get()))
    }

    // ---- Login ----

    @Test
    fun loginShowsFieldErrors() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        listOf(R.id.img_login_logo, R.id.txt_login_title, R.id.txt_login_subtitle, R.id.progress_bar)
            .forEach { assertNotNull(login.findViewById(it)) }
        // The version label is expected as "TvCentral v1.0".
        assertEquals("TvCentral v1.0", text(login, R.id.txt_version))
        val user = login.findViewById<EditText>(R.id.edt_login_username)
        val pass = login.findViewById<EditText>(R.id.edt_login_password)
        val button = login.findViewById<Button>(R.id.btn_login)
        // An empty form reports the username first; a password of three spaces is then rejected as
        // blank.
        button.performClick()
        assertEquals("Enter your username", user.error?.toString())
        user.setText("bob")
        pass.setText("   ")
        button.performClick()
        assertEquals("Enter your password", pass.error?.toString())
        // Failed validation leaves the button enabled and opens no screen.
        assertTrue(button.isEnabled)
        assertNull(next(login))
    }

    @Test
    fun loginShowsLicenceRefusalThenConnectionError() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.btn_login)
        val error = login.findViewById<TextView>(R.id.txt_login_error)
        login.findViewById<EditText>(R.id.edt_login_username).setText("bob")
        login.findViewById<EditText>(R.id.edt_login_password).setText("secret")
        // The button is disabled while the request is in flight and enabled again once the refusal
        // shows; use closes the stub afterwards.
        AuthServerStub().use { stub ->
            AuthManager.get(app).setAuthServerUrl(stub.url + "/")
            button.performClick()
            assertFalse(button.isEnabled)
            TestSupport.waitFor { error.visibility == View.VISIBLE }
        }
        assertEquals("Subscription not found", error.text.toString())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_bar).visibility)
        // A refused login leaves the app logged out.
        assertFalse(AuthManager.get(app).isLoggedIn)

        // A listener that never answers holds the retry in flight until it closes, so the cleared
        // error is seen before the failure can come back.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            AuthManager.get(app).setAuthServerUrl("http://127.0.0.1:${silent.localPort}")
            // A new attempt hides the previous error at once, before any reply.
            button.performClick()
            assertEquals(View.GONE, error.visibility)
        }
        // Closing the silent socket ends the attempt, which must then report a connection failure.
        TestSupport.waitFor { error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.startsWith("Connection failed"))
        assertTrue(button.isEnabled)
        assertNull(next(login))
    }

    // ---- Onboarding ----

    @Test
    fun welcomeWalksFourPagesThenOpensServerManager() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val nextButton = welcome.findViewById<Button>(R.id.btn_welcome_next)
        val skip = welcome.findViewById<View>(R.id.btn_welcome_skip)
        assertNotNull(welcome.findViewById(R.id.txt_welcome_subtitle))
        assertNotNull(welcome.findViewById(R.id.txt_welcome_highlight))
        // Four dots, one per page.
        assertEquals(4, welcome.findViewById<LinearLayout>(R.id.welcome_dots).childCount)
        assertEquals("Welcome to TvCentral", text(welcome, R.id.txt_welcome_title))
        // Back on the first page is swallowed instead of finishing the activity.
        welcome.onBackPressed()
        assertFalse(welcome.isFinishing)
        // Three Next clicks reach the last page, where Next reads Get Started and Skip is hidden.
        repeat(3) { nextButton.performClick() }
        assertEquals("Pause & Rewind Live TV", text(welcome, R.id.txt_welcome_title))
        assertEquals("Get Started", nextButton.text.toString())
        assertEquals(View.GONE, skip.visibility)
        // Back on a later page steps one page back and shows Skip again.
        welcome.onBackPressed()
        assertEquals("Built-In VPN", text(welcome, R.id.txt_welcome_title))
        assertEquals(View.VISIBLE, skip.visibility)
        assertNull(next(welcome))
        // The first click returns to the last page; the second completes onboarding and, with no
        // server saved, opens the server manager.
        nextButton.performClick()
        nextButton.performClick()
        assertTrue(WelcomeActivity.hasCompleted(welcome))
        assertEquals(ServerManagerActivity::class.java.name, nextClass(welcome))
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun welcomeSkipWithSavedServerOpensHome() {
        // A saved server, even one whose provider answers 404 to everything, makes Skip go
        // straight to home.
        TestSupport.addServer(provider { MockResponse().setResponseCode(404) })
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.btn_welcome_skip).performClick()
        assertTrue(WelcomeActivity.hasCompleted(welcome))
        assertEquals(HomeActivity::class.java.name, nextClass(welcome))
    }

    // ---- Home ----

    @Test
    fun homeShowsGuestAccountAndEachTileOpensItsScreen() {
        // With no stored account the guest texts show, and the resume bar stays hidden because
        // history is empty.
        val home = home()
        assertEquals("Welcome, Guest", text(home, R.id.txt_welcome))
        assertEquals("UNKNOWN", text(home, R.id.txt_plan))
        assertEquals("Lifetime", text(home, R.id.txt_expiry))
        assertEquals("Device: ${Build.MODEL}", text(home, R.id.txt_device_info))
        assertEquals(View.GONE, home.findViewById<View>(R.id.resume_bar).visibility)
        val tiles = listOf(
            Triple(R.id.tile_live, CategoriesActivity::class.java, "live"),
            Triple(R.id.tile_vod, CategoriesActivity::class.java, "vod"),
            Triple(R.id.tile_series, CategoriesActivity::class.java, "series"),
            Triple(R.id.tile_guide, EpgGridActivity::class.java, null),
            Triple(R.id.tile_search, SearchActivity::class.java, null),
            Triple(R.id.tile_favorites, FavoritesActivity::class.java, null),
            Triple(R.id.tile_catchup, EpgGridActivity::class.java, null),
            Triple(R.id.tile_radio, RadioActivity::class.java, null),
            Triple(R.id.tile_kids, KidsZoneActivity::class.java, null))
        // Each tile's intent is consumed in turn; only the live, VOD and series tiles carry a mode
        // extra, and no tile starts in locked mode.
        for ((id, screen, mode) in tiles) {
            home.findViewById<View>(id).performClick()
            val intent = next(home)
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(mode, intent.getStringExtra("mode"))
            assertFalse(intent.getBooleanExtra("locked_mode", false))
        }
    }

    @Test
    fun homeShowsStoredNamePlanAndDaysLeft() {
        // Per the table: 20 h ahead reads Expired, 36 h reads Expires tomorrow, and 132 h, five
        // and a half days, reads Expires in 5 days; the text is red only below 72 h.
        val hour = 3_600_000L
        val red = 0xFFFF6666.toInt()
        // Only the account texts are stored: no token, so the app stays logged out.
        for ((expiresIn, expected) in listOf(20 * hour to "Expired", 36 * hour to "Expires tomorrow",
                132 * hour to "Expires in 5 days")) {
            app.getSharedPreferences("tvcentral_auth", 0).edit().putString("auth_username", "alice")
                .putString("auth_plan", "gold").putLong("auth_expiry", System.currentTimeMillis() + expiresIn).commit()
            // A new home per case, so each one reads the expiry just written.
            val home = home()
            assertEquals("Welcome, alice", text(home, R.id.txt_welcome))
            // The plan is shown in upper case.
            assertEquals("GOLD", text(home, R.id.txt_plan))
            assertEquals(expected, text(home, R.id.txt_expiry))
            assertEquals(expiresIn < 72 * hour, home.findViewById<TextView>(R.id.txt_expiry).currentTextColor == red)
        }
        assertFalse(AuthManager.get(app).isLoggedIn)
    }

    @Test
    fun homeQuickResumePlaysLatestHistoryEntry() {
        val dao = AppDatabase.get(app).iptvDao()
        // Two history rows; the one with the later lastWatched fills the resume bar.
        dao.addHistory(HistoryEntity("1", "Old News", "http://127.0.0.1:9/1.ts", lastWatched = 1_000))
        dao.addHistory(HistoryEntity("2", "Late Movie", "http://127.0.0.1:9/2.mp4", type = "movie", lastWatched = 2_000))
        val home = home()
        val bar = home.findViewById<View>(R.id.resume_bar)
        // The bar is filled in the background, so the test waits until it appears.
        TestSupport.waitFor { bar.visibility == View.VISIBLE }
        assertEquals("Late Movie", text(home, R.id.txt_resume_title))
        bar.performClick()
        val intent = next(home)
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("http://127.0.0.1:9/2.mp4", intent.getStringExtra("stream_url"))
        assertEquals("Late Movie", intent.getStringExtra("stream_name"))
        assertEquals("2", intent.getStringExtra("stream_id"))
    }

    @Test
    fun homeParentalLockAsksPinOnStartAndForSettings() {
        // With a PIN set, home opens behind a lock dialog.
        ParentalManager.get(app).setPin("1234")
        val first = home()
        val lock = ShadowDialog.getLatestDialog() as PinDialog
        assertTrue(lock.isShowing)
        assertEquals("StreamBox Locked", lock.findViewById<TextView>(R.id.txt_pin_title).text.toString())
        // Cancelling the lock closes home.
        lock.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(lock.isShowing)
        assertTrue(first.isFinishing)

        val second = home()
        val pin = ShadowDialog.getLatestDialog() as PinDialog
        // A wrong PIN keeps the dialog open with the error shown; the right one closes it and home
        // stays.
        pin.type("9999")
        assertTrue(pin.isShowing)
        assertEquals(View.VISIBLE, pin.findViewById<View>(R.id.txt_pin_error).visibility)
        pin.type("1234")
        assertFalse(pin.isShowing)
        assertFalse(second.isFinishing)

        // Settings ask for the PIN first, and the menu appears only once it has been entered.
        second.findViewById<View>(R.id.nav_settings).performClick()
        val settingsPin = ShadowDialog.getLatestDialog() as PinDialog
        assertEquals("Enter PIN", settingsPin.findViewById<TextView>(R.id.txt_pin_title).text.toString())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        settingsPin.type("1234")
        assertEquals("Server Manager", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0].toString())
    }

    // ---- Settings menu ----

    @Test
    fun settingsMenuOpensScreensAndLogsOut() {
        val home = home()
        home.findViewById<View>(R.id.nav_settings).performClick()
        assertEquals(listOf("Server Manager", "My Categories", "Parental Controls", "Speed Test",
            "Network Diagnostics", "Theme", "Backup Settings", "Restore Settings", "About", "Logout"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        val screens = listOf(ServerManagerActivity::class.java, CategoryPreferencesActivity::class.java,
            ParentalSettingsActivity::class.java)
        // The first three entries each start their own screen.
        screens.forEachIndexed { i, screen ->
            openSettings(home, i)
            assertEquals(screen.name, nextClass(home))
        }
        // Logout, index 9, returns to login, finishes home and clears the stored username.
        openSettings(home, 9)
        assertEquals(LoginActivity::class.java.name, nextClass(home))
        assertTrue(home.isFinishing)
        assertFalse(AuthManager.get(app).isLoggedIn)
        assertNull(AuthManager.get(app).username)
    }

    @Test
    fun settingsSpeedTestReportsEachServer() {
        val home = home()
        openSettings(home, 3)
        // With no servers configured, the speed test only shows a toast.
        assertEquals("No servers configured", ShadowToast.getTextOfLatestToast())
        // About 1500 categories are sent in 8192-byte chunks every 5 ms, so the download takes
        // long enough for a speed to be measured.
        val body = "[" + (1..1500).joinToString(",") { """{"category_id":$it,"category_name":"Category $it"}""" } + "]"
        TestSupport.addServer(provider { MockResponse().setBody(body).throttleBody(8_192, 5, TimeUnit.MILLISECONDS) }, "Fast")
        // Dead points at a closed port, so its test has to end in a connection failure.
        SmartEngine.get(app).addServer(com.belletia.app.engine.ServerProfile(id = "Dead", name = "Dead",
            serverUrl = "http://127.0.0.1:${closedPort()}", username = "u", password = "p"))
        openSettings(home, 3)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Speed Test", shadowOf(dialog).title.toString())
        // Results are added to the dialog message as they come in; the test waits until Dead's
        // line is present.
        TestSupport.waitFor { message(dialog).contains("Dead") }
        val msg = message(dialog)
        // Fast gets speed and ping lines, Dead reports Connection failed, and the servers appear
        // in the order they were added.
        assertTrue(msg, Regex("Fast\\n\\s+Speed: [0-9.,]+ Mbps {2}\\| {2}Ping: \\d+ms").containsMatchIn(msg))
        assertTrue(msg, msg.contains("Dead\n   Connection failed"))
        assertTrue(msg.indexOf("Fast") < msg.indexOf("Dead"))
    }

    @Test
    fun settingsNetworkDiagnosticsListsEachCheckAndSummary() {
        NetworkDiagnostics(app).setInternetCheckHost("127.0.0.1")
        val home = home()
        openSettings(home, 4)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Running tests...", message(dialog))
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK stays hidden while the checks run.
        assertEquals(View.GONE, ok.visibility)
        // The checks can take a while, so the wait allows up to 60 s.
        TestSupport.waitFor(60_000) { message(dialog) != "Running tests..." }
        val msg = message(dialog)
        assertTrue(msg, msg.startsWith("✅ Internet Connection\n   Connected ("))
        for (check in listOf("DNS Resolution", "Nimbus Server", "Download Speed", "Network Quality"))
            assertTrue(msg, msg.contains(Regex("[✅❌] $check\\n   \\S")))
        // The Nimbus Server check fails here, so the summary ends in the failure line.
        assertTrue(msg, msg.contains("❌ Nimbus Server\n   Unreachable"))
        assertTrue(msg, msg.endsWith("🔴 Some tests failed. Check your internet connection."))
        assertTrue(ok.isShown)
        ok.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsThemeChoiceIsSavedAndApplied() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // A fresh install uses the ocean theme.
        assertTheme(controller.get(), "ocean")
        openSettings(controller.get(), 5)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Choose Theme", shadowOf(picker).title.toString())
        // Item 2 is Emerald Green; the key is saved and the toast shown at once, while the views
        // are recolored only after the main looper runs.
        shadowOf(picker).clickOnItem(2)
        assertEquals("emerald", ThemeManager.get(app).getSelectedThemeKey())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Theme: Emerald Green"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTheme(controller.get(), "emerald")
    }

    @Test
    fun settingsBackupWritesFileAndRestoreReadsItBack() {
        // Seeds a server, a favorite, a history row with a position and parental settings, backs
        // them up, changes all of them, then restores.
        TestSupport.addServer(provider { MockResponse().setResponseCode(404) }, "Main")
        val dao = AppDatabase.get(app).iptvDao()
        dao.addFavorite(FavoriteEntity("7", "News", "http://127.0.0.1:9/7.ts"))
        dao.addHistory(HistoryEntity("8", "Film", "http://127.0.0.1:9/8.mp4", type = "movie", lastPosition = 5_000))
        val parental = ParentalManager.get(app).apply {
            setAutoLockMinutes(10); setLockSettings(false); setBlockedCategories(setOf("news"))
        }
        val home = home()
        openSettings(home, 7)
        // Restore before any backup exists only shows a toast.
        assertEquals("No backups found", ShadowToast.getTextOfLatestToast())
        openSettings(home, 6)
        // The backup is written in the background; the toast marks when it is done.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Backup saved!" }
        val file = BackupManager(app).listBackups().single()
        assertTrue(file.readText().contains("Film"))

        // Undoes every seeded value so the restore has something to bring back.
        SmartEngine.get(app).removeServer("Main")
        dao.removeFavoriteById("7")
        dao.clearHistory()
        parental.apply { setAutoLockMinutes(30); setLockSettings(true); setBlockedCategories(emptySet()) }

        openSettings(home, 7)
        val list = ShadowAlertDialog.getLatestAlertDialog()
        // Restore lists backup files by name, and picking one applies it before the click returns.
        assertEquals(listOf(file.name), shadowOf(list).items.map { it.toString() })
        shadowOf(list).clickOnItem(0)
        assertEquals("Restored!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Main"), SmartEngine.get(app).getServers().map { it.name })
        assertEquals(listOf("News"), dao.getAllFavorites().map { it.name })
        assertEquals(5_000L, dao.getLastPosition("8"))
        assertEquals(10, parental.getAutoLockMinutes())
        assertFalse(parental.shouldLockSettings())
        assertEquals(setOf("news"), parental.getBlockedCategories())
    }

    @Test
    fun settingsAboutShowsVersionCacheAndEpgAndClearsCache() {
        val epg = app.getSharedPreferences("tvcentral_epg", 0)
        // Startup work must have stored an EPG refresh time and logged low memory before the test
        // sets its own values below.
        TestSupport.waitFor {
            epg.getLong("last_epg_refresh", 0) > 0 &&
                ShadowLog.getLogsForTag("AutoOptimizer").any { it.msg.startsWith("Low memory") }
        }
        // Three hours and one minute ago, which the dialog shows as 3h.
        epg.edit().putLong("last_epg_refresh", System.currentTimeMillis() - 3 * 3_600_000L - 60_000).commit()
        val logos = File(app.cacheDir, "channel_logos").apply { mkdirs() }
        // 3 × 512 KiB is 1.5 MiB, shown as 1.5 MB.
        File(logos, "1.png").writeBytes(ByteArray(3 * 512 * 1024))
        val home = home()
        openSettings(home, 8)
        val about = ShadowAlertDialog.getLatestAlertDialog()
        val msg = message(about)
        assertTrue(msg, msg.startsWith("Version 1.0\n"))
        assertTrue(msg, msg.contains("Logo cache: 1.5 MB\n"))
        assertTrue(msg, msg.contains("EPG last refresh: 3h ago\n"))
        // The neutral button clears the logo cache; the toast and the empty folder follow once the
        // looper idles.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Cache cleared!", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, LogoCache.get(app).getCacheSizeMB(), 0.0)
        assertTrue(logos.listFiles()!!.isEmpty())
    }

    // ---- Crash reports ----

    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        // The dispatcher reads latest on every request, so changing it changes the next reply.
        var latest = "1.0"
        val server = provider { MockResponse().setBody("""{"version":"$latest","url":"http://127.0.0.1:9/a.apk","notes":"Faster"}""") }
        val updates = UpdateManager(home())
        val base = server.url("/").toString()
        assertEquals("1.0", updates.getCurrentVersion())
        // The installed version is not newer, so there is no update; 1.0.1 below is newer, 0.9.9
        // is older, and a stopped server also gives null.
        assertNull(runBlocking { updates.checkForUpdate(base) })
        latest = "1.0.1"
        val update = runBlocking { updates.checkForUpdate(base) }!!
        // takeRequest returns the oldest recorded request, here the first check's.
        assertEquals("/api/version", server.takeRequest().path)
        updates.showUpdateDialog(update)
        // Non-empty notes become the dialog message.
        assertEquals("Faster", message(ShadowAlertDialog.getLatestAlertDialog()))
        latest = "0.9.9"
        assertNull(runBlocking { updates.checkForUpdate(base) })
        server.shutdown()
        assertNull(runBlocking { updates.checkForUpdate(base) })
    }

    @Test
    fun crashIsKeptAndHandedOnAndAFailedSendKeepsIt() {
        // The app has already installed CrashReporter as the default handler at startup.
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(installed is CrashReporter)
        val handedOn = mutableListOf<Throwable>()
        val boom = IllegalStateException("boom")
        try {
            // A recording handler goes in first so the reporter installed next wraps it; the
            // original handler is put back in finally.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            CrashReporter.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed)
        }
        // The reporter hands the crash on to the handler it replaced, after saving it as
        // pending_crash JSON holding the message and exception class.
        assertEquals(listOf<Throwable>(boom), handedOn)
        val prefs = app.getSharedPreferences("tvcentral_crashes", 0)
        val report = prefs.getString("pending_crash", null)!!
        assertTrue(report, report.contains("\"message\":\"boom\"") && report.contains("IllegalStateException"))

        // Sending fails here, and a failed send leaves the pending report unchanged.
        CrashReporter(app).sendPendingReports()
        TestSupport.waitFor { ShadowLog.getLogsForTag("CrashReporter").any { it.msg.startsWith("Failed to send") } }
        assertEquals(report, prefs.getString("pending_crash", null))
    }
}
