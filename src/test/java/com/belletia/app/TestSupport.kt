package com.belletia.app

import android.os.Looper
import androidx.room.RoomDatabase
import com.belletia.app.engine.ServerProfile
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.ServerType
import java.lang.reflect.Modifier
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: singleton reset, waiting on background work, a fake provider. */
object TestSupport {
    private val singletons = listOf(
        "auth.AuthManager", "db.AppDatabase", "engine.SmartEngine", "engine.ConnectionPreWarmer",
        "engine.PrebufferEngine", "engine.ChannelHealthTracker", "engine.AutoOptimizer",
        "engine.LinkGuard", "ui.parental.ParentalManager", "utils.ThemeManager", "utils.KidsMode",
        "utils.ProfileManager", "utils.HiddenCategoriesManager", "utils.BandwidthSaver",
        "utils.HiveMindReporter", "utils.RecentChannels", "utils.ChannelManager",
        "utils.EpgRefreshManager", "utils.LogoCache"
    ).map { Class.forName("com.belletia.app.$it") }

    /**
     * Drops every cached singleton, so the next get() binds to this test's Application. It first
     * waits for the Application's start-up EPG refresh, which reloads SmartEngine's servers on a
     * background thread and would race the servers a test adds.
     */
    fun resetSingletons() {
        val epg = RuntimeEnvironment.getApplication().getSharedPreferences("tvcentral_epg", 0)
        waitFor { epg.contains("last_epg_refresh") }
        for (cls in singletons) for (f in cls.declaredFields) {
            if (!Modifier.isStatic(f.modifiers) || f.type != cls) continue
            f.isAccessible = true
            (f.get(null) as? RoomDatabase)?.close()
            f.set(null, null)
        }
    }

    /** Idles the main looper until [done] holds (background work posts back to it). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * An Xtream Codes provider: player_api.php answers [actions] by its action parameter ("" is
     * the login call); any other path gets [other] of the path, else 404.
     */
    fun xtreamServer(actions: Map<String, String>, other: (String) -> MockResponse? = { null }): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath.endsWith("/player_api.php")) {
                    val body = actions[url.queryParameter("action") ?: ""]
                    if (body != null) return MockResponse().setBody(body)
                }
                return other(url.encodedPath) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        return server
    }

    /** Saves a server in SmartEngine the way the server manager does. */
    fun addServer(server: MockWebServer, name: String = "Main", type: ServerType = ServerType.XTREAM_CODES,
                  id: String = name, path: String = "/"): ServerProfile {
        val profile = ServerProfile(id = id, name = name, serverUrl = server.url(path).toString(),
            username = "user", password = "pass", type = type)
        SmartEngine.get(RuntimeEnvironment.getApplication()).apply { loadServers(); addServer(profile) }
        return profile
    }
}
