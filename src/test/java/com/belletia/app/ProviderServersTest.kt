/*
 * Tests server management and login: the add, edit, delete and test actions of
 * ServerManagerActivity, ServerSetupActivity with each ServerType, the answers IPTVClient.login
 * refuses, credential encoding, and the speed test reached from home settings. Servers are saved
 * through SmartEngine with saveServer, or checked through BelleTiaApp after setup. The provider
 * mocks answer by exact request path, while TestSupport.xtreamServer supplies Xtream answers where
 * used. web collects every mock for shutdown, and TestSupport.resetSingletons runs around each
 * test and mid-test where stored state has to be reread.
 */
package com.belletia.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.api.IPTVClient
import com.belletia.app.engine.ServerProfile
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.ServerConfig
import com.belletia.app.models.ServerType
import com.belletia.app.ui.categories.CategoriesActivity
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.login.ServerSetupActivity
import com.belletia.app.ui.servers.ServerManagerActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProviderServersTest {
    /**
     * Every mock created here, including those from TestSupport.xtreamServer added by hand, so
     * tearDown can shut each one down.
     */
    private val web = mutableListOf<MockWebServer>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so code after TestSupport.resetSingletons calls SmartEngine.get again and uses
     * whatever instance it returns then.
     */
    private val engine get() = SmartEngine.get(app)

    @Before fun setUp() = TestSupport.resetSingletons()
    @After fun tearDown() { web.forEach { it.shutdown() }; TestSupport.resetSingletons() }

    /** A provider answering request paths from [routes]; anything else gets 404. */
    private fun provider(vararg routes: Pair<String, String>): MockWebServer {
        // Routes on the exact encoded path and ignores the query. An unlisted path gets a 404, and
        // with no routes every request does.
        val map = routes.toMap()
        return MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    map[request.requestUrl!!.encodedPath]?.let { MockResponse().setBody(it) }
                        ?: MockResponse().setResponseCode(404)
            }
            // Started before being added, so the caller can ask it for url straight away.
            start(); web += this
        }
    }

    /**
     * Loads the stored servers before adding, then adds one with id equal to name and credentials
     * user/pass. Names therefore have to differ within a test.
     */
    private fun saveServer(name: String, url: String, type: ServerType = ServerType.XTREAM_CODES) =
        engine.apply { loadServers() }.addServer(ServerProfile(id = name, name = name, serverUrl = url,
            username = "user", password = "pass", type = type))

    /**
     * Lays the list out at 1280×2000 and returns the row at adapter position i. The null assertion
     * fails the test if that position was not laid out.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Runs all pending main-looper tasks, so a dialog opened by a click is shown before
     * ShadowDialog is queried.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun manager() = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()

    @Test
    fun addServerDialogChecksFieldsAndAddsServer() {
        // With no servers, the empty text shows in place of the list, while Continue stays
        // visible.
        val act = manager()
        assertTrue(act.findViewById<View>(R.id.txt_empty).isShown)
        assertEquals(View.GONE, act.findViewById<View>(R.id.recycler_servers).visibility)
        assertTrue(act.findViewById<View>(R.id.btn_continue).isShown)
        act.findViewById<Button>(R.id.btn_add_server).performClick(); idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        val f = { id: Int -> d.findViewById<EditText>(id)!! }
        val add = d.getButton(AlertDialog.BUTTON_POSITIVE)
        // Fields are checked in the order name, URL, username, password, with one error per click.
        // The dialog stays open and nothing is saved until all four pass.
        add.performClick(); assertEquals("Name required", f(R.id.edt_server_name).error)
        f(R.id.edt_server_name).setText("Alpha"); add.performClick()
        assertEquals("URL required", f(R.id.edt_server_url).error)
        f(R.id.edt_server_url).setText("http://127.0.0.1:9/list.m3u"); add.performClick()
        assertEquals("Username required", f(R.id.edt_server_user).error)
        f(R.id.edt_server_user).setText("u"); add.performClick()
        assertEquals("Password required", f(R.id.edt_server_pass).error)
        assertTrue(d.isShowing); assertFalse(engine.hasServers())

        // Clearing the username and picking spinner position 1, which 461 and 465 show to be M3U,
        // lets the add succeed with both username and password empty.
        f(R.id.edt_server_user).setText("")
        d.findViewById<Spinner>(R.id.spinner_type)!!.setSelection(1)
        add.performClick()
        assertFalse(d.isShowing)
        val rv = act.findViewById<RecyclerView>(R.id.recycler_servers)
        assertEquals("Alpha", rv.row(0).findViewById<TextView>(R.id.txt_server_name).text.toString())
        assertEquals("M3U", rv.row(0).findViewById<TextView>(R.id.txt_server_type).text.toString())
        // Resetting and reloading from storage shows the server was saved, not just held in
        // memory.
        TestSupport.resetSingletons()
        val saved = engine.apply { loadServers() }.getServers().single()
        assertEquals(listOf("Alpha", "http://127.0.0.1:9/list.m3u", ""), listOf(saved.name, saved.serverUrl, saved.username))
        assertEquals(ServerType.M3U, saved.type)
    }

    @Test
    fun editThenDeleteAfterConfirmation() {
        saveServer("Alpha", "http://127.0.0.1:9")
        val act = manager()
        val rv = act.findViewById<RecyclerView>(R.id.recycler_servers)
        // The edit dialog opens filled with the stored values.
        rv.row(0).findViewById<View>(R.id.btn_edit).performClick(); idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val name = d.findViewById<EditText>(R.id.edt_server_name)!!
        assertEquals("Alpha", name.text.toString())
        assertEquals("user", d.findViewById<EditText>(R.id.edt_server_user)!!.text.toString())
        name.setText("Beta")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val s = engine.getServers().single()
        // The id stays "Alpha" while the name changes, so editing replaces the entry in place,
        // with no second server added.
        assertEquals(listOf("Alpha", "Beta", ServerType.XTREAM_CODES), listOf(s.id, s.name, s.type))
        assertEquals("Beta", rv.row(0).findViewById<TextView>(R.id.txt_server_name).text.toString())

        // Delete first asks for confirmation; the server stays until the positive button is
        // clicked.
        rv.row(0).findViewById<View>(R.id.btn_delete).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(engine.hasServers())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(engine.hasServers())
        assertTrue(act.findViewById<View>(R.id.txt_empty).isShown)
    }

    @Test
    fun testButtonShowsConnectedOrFailed() {
        val good = TestSupport.xtreamServer(mapOf("" to """{"user_info":{"auth":1,"status":"Active"}}"""))
        web += good
        saveServer("Good", good.url("/").toString())
        // A mock with no routes answers 404 to everything, so testing it must report failure.
        saveServer("Bad", provider().url("/").toString())
        val rv = manager().findViewById<RecyclerView>(R.id.recycler_servers)
        rv.row(0).findViewById<View>(R.id.btn_test).performClick()
        // The test reports through a toast that starts with the server's name.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Good ✓ Connected!" }
        rv.row(1).findViewById<View>(R.id.btn_test).performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Bad ✗ Connection failed" }
    }

    @Test
    fun continueOpensCategoriesOnlyWhenAServerExists() {
        val act = manager()
        // Without a server, Continue shows a toast and starts nothing.
        act.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals("Add at least one server first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivity)
        // Saved through the engine while the screen is open, so Continue must check the engine
        // when clicked, not on start.
        saveServer("Alpha", "http://127.0.0.1:9")
        act.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals(CategoriesActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun serverSetupConnectsWithEachTypeAndSavesTheServer() {
        // Each case pairs a type with the URL a user would type. Xtream keeps its /x/ path before
        // player_api.php; M3U points at the playlist file; EZSERVER posts to /api; OTR adds a
        // device and then logs in.
        val cases = listOf(
            ServerType.XTREAM_CODES to provider("/x/player_api.php" to """{"user_info":{"auth":1,"status":"Active"}}""").url("/x/"),
            ServerType.M3U to provider("/tv.m3u" to "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.ts\n").url("/tv.m3u"),
            ServerType.EZSERVER to provider("/api" to """{"result":"Success"}""").url("/"),
            ServerType.OTR to provider(
                "/panel_pro/api/client/devices/add" to """{"data":{"device":{"id":"d1"}}}""",
                "/panel_pro/api/client/login" to """{"data":{"access_token":"t","refresh_token":"r"}}""").url("/"))
        for ((type, url) in cases) {
            // Clears the saved server so each round starts with none, and 540 reads the one just
            // saved.
            BelleTiaApp.clearServer()
            val act = Robolectric.buildActivity(ServerSetupActivity::class.java).setup().get()
            listOf(R.id.spinner_server_type, R.id.edt_server, R.id.edt_username, R.id.edt_password, R.id.btn_connect)
                .forEach { assertTrue(act.findViewById<View>(it).isShown) }
            // Picks the type by enum ordinal, so this works only while the spinner lists types in
            // enum order.
            act.findViewById<Spinner>(R.id.spinner_server_type).setSelection(type.ordinal)
            act.findViewById<EditText>(R.id.edt_server).setText(url.toString())
            // M3U is set up without a username or password.
            if (type != ServerType.M3U) {
                act.findViewById<EditText>(R.id.edt_username).setText("user")
                act.findViewById<EditText>(R.id.edt_password).setText("pass")
            }
            act.findViewById<View>(R.id.btn_connect).performClick()
            TestSupport.waitFor { act.isFinishing }
            assertEquals(CategoriesActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
            val saved = BelleTiaApp.getServer()!!
            assertEquals(listOf(type, url.toString()), listOf(saved.type, saved.serverUrl))
        }
        // The OTR mock was created last in cases, so it is last in web. Its requests come back in
        // arrival order: the device add, then the login.
        val otr = web.last()
        // The device-add request carries the typed credentials as HTTP Basic auth.
        assertEquals(Credentials.basic("user", "pass"), otr.takeRequest().getHeader("Authorization"))
        // The login body carries the device id returned by the device-add answer.
        assertTrue(otr.takeRequest().body.readUtf8().contains("\"device_id\":\"d1\""))
    }

    @Test
    fun serverSetupShowsRefusedLoginAndReenablesConnect() {
        // Auth is "1" as a string, but the status is Expired, so the login must be refused.
        val srv = TestSupport.xtreamServer(mapOf("" to """{"user_info":{"auth":"1","status":"Expired"}}"""))
        web += srv
        val act = Robolectric.buildActivity(ServerSetupActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.edt_server).setText(srv.url("/").toString())
        act.findViewById<EditText>(R.id.edt_username).setText("user")
        act.findViewById<View>(R.id.btn_connect).performClick()
        // A missing password is reported on the field before any request is made.
        assertEquals("Password required", act.findViewById<EditText>(R.id.edt_password).error)
        act.findViewById<EditText>(R.id.edt_password).setText("pass")
        val connect = act.findViewById<Button>(R.id.btn_connect)
        connect.performClick()
        // Connect is disabled while the login runs, and 563 checks it is enabled again after the
        // refusal.
        assertFalse(connect.isEnabled)
        val status = act.findViewById<TextView>(R.id.txt_status)
        TestSupport.waitFor { status.text.toString() == "Login failed. Check your credentials." }
        assertTrue(connect.isEnabled)
        assertEquals(View.GONE, act.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        assertFalse(act.isFinishing)
        // A refused login saves no server and leaves the setup screen open.
        assertFalse(BelleTiaApp.hasServer())
    }

    @Test
    fun loginIsRefusedOnEveryProviderErrorPath() = runBlocking {
        // One mock serves every failing answer by path: auth 0, an empty object, non-JSON, a
        // playlist whose only entry has no URL, a device answer without an id, a login answer
        // without an access_token, and an EZ result other than Success. "/x404" has no route and
        // gets a 404.
        val srv = provider(
            "/x0/player_api.php" to """{"user_info":{"auth":0,"status":"Active"}}""",
            "/x1/player_api.php" to "{}",
            "/x2/player_api.php" to "<html>",
            "/empty.m3u" to "#EXTM3U\n#EXTINF:-1,No url\n\n",
            "/o1/panel_pro/api/client/devices/add" to """{"data":{}}""",
            "/o2/panel_pro/api/client/devices/add" to """{"data":{"device":{"id":"d"}}}""",
            "/o2/panel_pro/api/client/login" to """{"data":{"refresh_token":"r"}}""",
            "/ez/api" to """{"result":"denied"}""")
        val cases = listOf("/x0" to ServerType.XTREAM_CODES, "/x1" to ServerType.XTREAM_CODES,
            "/x2" to ServerType.XTREAM_CODES, "/x404" to ServerType.XTREAM_CODES, "/empty.m3u" to ServerType.M3U,
            "/o1" to ServerType.OTR, "/o2" to ServerType.OTR, "/ez" to ServerType.EZSERVER)
        for ((path, type) in cases) {
            val config = ServerConfig(serverUrl = srv.url(path).toString(), username = "user", password = "pass", type = type)
            assertFalse("$path must be refused", IPTVClient(config).login())
        }
    }

    @Test
    fun credentialsWithReservedCharactersReachTheProviderAsTyped() = runBlocking {
        // Contains &, space, # and +, each of which would change a URL if it were not encoded.
        val pass = "p&ss #1+"
        val srv = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Approves only when the decoded password query parameter matches exactly; any
                // other password gets {}, which 585 shows is refused.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.requestUrl!!.queryParameter("password") == pass) """{"user_info":{"auth":1,"status":"Active"}}""" else "{}")
            }
            start()
        }
        web += srv
        val client = IPTVClient(ServerConfig(serverUrl = srv.url("/").toString(), username = "user", password = pass,
            type = ServerType.XTREAM_CODES))
        assertTrue(client.login())
        // In the stream path the password is percent-encoded: & becomes %26, space %20, # %23 and
        // + %2B.
        assertEquals("${srv.url("/")}live/user/p%26ss%20%231%2B/7.ts", client.xcGetLiveStreamUrl("7"))
    }

    @Test
    fun speedTestFromHomeSettingsMarksFailedServers() {
        val ok = TestSupport.xtreamServer(mapOf("get_server_info" to "{}",
            "get_live_categories" to """[{"category_id":1,"category_name":"News"}]"""))
        web += ok
        // Started and then shut down, so its address refuses connections.
        val dead = MockWebServer().apply { start(); shutdown() }
        saveServer("Fast", ok.url("/").toString())
        saveServer("Dead", dead.url("/").toString())
        // Wraps the existing dispatcher, so every answer from ok keeps its body but arrives 30 ms
        // late.
        ok.dispatcher.let { inner ->
            ok.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    inner.dispatch(request).setBodyDelay(30, TimeUnit.MILLISECONDS)
            }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.nav_settings).performClick()
        // Clicks the fourth item of the settings dialog, which 624 checks is the speed test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Speed Test", dialog.title.toString())
        // Waits until the placeholder message has been replaced with results.
        TestSupport.waitFor { dialog.message.toString() != "Testing all servers..." }
        val lines = dialog.message.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Each server gives two lines, name then result, in saved order: a speed for Fast and a
        // failure for Dead.
        assertEquals(4, lines.size)
        assertEquals("Fast", lines[0]); assertTrue(lines[1], lines[1].startsWith("Speed: "))
        assertEquals(listOf("Dead", "Connection failed"), lines.subList(2, 4))
    }
}
