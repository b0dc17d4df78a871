/*
 * Robolectric tests for how channels from several providers are combined: Xtream mock servers and
 * an M3U playlist served by a mock server are registered through TestSupport, then read through
 * SmartEngine directly or through CategoriesActivity and ChannelListActivity. Each mock server
 * goes into web so tearDown can shut it down, and singletons are reset around each test. Activity
 * tests wait with TestSupport.waitFor until the asynchronous loads fill the lists, then force a
 * RecyclerView layout so rows can be read. The engine tests check name-based merging, the M3U
 * category mapping, failover ordering after reported failures and successes, and the catch-up URL
 * format.
 */
package com.belletia.app

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.db.AppDatabase
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.ServerType
import com.belletia.app.ui.categories.CategoriesActivity
import com.belletia.app.ui.categories.ChannelListActivity
import com.belletia.app.ui.categories.SeriesListActivity
import com.belletia.app.ui.categories.VodListActivity
import com.belletia.app.ui.player.PlayerActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProviderChannelsTest {
    private val web = mutableListOf<MockWebServer>()
    /**
     * Fetched anew on each access, so it always returns the engine instance that exists after the
     * latest reset.
     */
    private val engine get() = SmartEngine.get(RuntimeEnvironment.getApplication())

    @Before fun setUp() = TestSupport.resetSingletons()
    @After fun tearDown() { web.forEach { it.shutdown() }; TestSupport.resetSingletons() }

    /**
     * Three entries. The first carries tvg attributes and an option line between its EXTINF line
     * and its URL. The last has no group-title, which the tests expect to land in "Uncategorized".
     */
    private val playlist = """
        #EXTM3U
        #EXTINF:-1 tvg-id="bbc" tvg-logo="http://127.0.0.1/bbc.png" group-title="News",BBC One
        #EXTVLCOPT:http-user-agent=TV
        http://127.0.0.1/b/bbc.ts
        #EXTINF:-1 group-title="News",Al Jazeera
        http://127.0.0.1/b/aj.ts
        #EXTINF:-1,Local TV
        http://127.0.0.1/b/local.ts
    """.trimIndent()

    private fun m3uProvider(name: String = "B") {
        // Answers only /b.m3u. Every other path falls to the default reply.
        val b = TestSupport.xtreamServer(emptyMap()) { if (it == "/b.m3u") MockResponse().setBody(playlist) else null }
        web += b
        // Registered as an M3U source whose playlist is fetched from that path.
        TestSupport.addServer(b, name, ServerType.M3U, path = "/b.m3u")
    }

    /** Xtream provider "A" (numeric ids as Xtream sends them), then M3U provider "B". */
    private fun providers(): MockWebServer {
        val a = TestSupport.xtreamServer(mapOf(
            "get_live_categories" to """[{"category_id":1,"category_name":"Sports"},{"category_id":2,"category_name":"News"}]""",
            "get_vod_categories" to """[{"category_id":5,"category_name":"Drama"}]""",
            "get_series_categories" to """[{"category_id":"8","category_name":"Anime"}]""",
            "get_live_streams" to """[{"num":1,"name":"BBC One HD","stream_id":1,"stream_icon":"","epg_channel_id":"bbc1","category_id":"2","direct_source":""},
                {"num":2,"name":"CNN","stream_id":2,"stream_icon":"http://127.0.0.1/cnn.png","epg_channel_id":"","category_id":2,"direct_source":""},
                {"num":3,"name":"ESPN","stream_id":3,"stream_icon":"","epg_channel_id":"","category_id":1,"direct_source":""}]"""))
        web += a
        TestSupport.addServer(a, "A")
        m3uProvider()
        return a
    }

    private fun RecyclerView.row(i: Int): View {
        // Lays the list out at 1280×4000 px so every row within that height is bound.
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the given text view from each adapter item, in adapter order.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until (adapter?.itemCount ?: 0)).map { row(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun categoriesListMergedTabsHideAndOpenLists() {
        providers()
        val act = Robolectric.buildActivity(CategoriesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CategoriesActivity::class.java).putExtra("mode", "series")).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.recycler_categories)
        val title = act.findViewById<TextView>(R.id.txt_title)
        val names = { rv.texts(R.id.txt_category_name) }
        TestSupport.waitFor { names() == listOf("All", "Anime") }
        assertEquals("Series", title.text.toString())
        listOf(R.id.btn_live, R.id.btn_vod, R.id.btn_series, R.id.btn_search, R.id.btn_favorites, R.id.btn_settings)
            .forEach { assertTrue(act.findViewById<View>(it).isShown) }
        // Row 0 is "All", so row 1 is the first real category. It carries A's id "8", which was
        // sent as a string.
        rv.row(1).findViewById<View>(R.id.card_category).performClick()
        var next = shadowOf(act).nextStartedActivity
        assertEquals(SeriesListActivity::class.java.name, next.component!!.className)
        assertEquals("8", next.getStringExtra("category_id"))

        act.findViewById<View>(R.id.btn_live).performClick()
        // Live categories merge A's Sports and News with B's News group. B's ungrouped entry adds
        // "Uncategorized".
        TestSupport.waitFor { names() == listOf("All", "News", "Sports", "Uncategorized") }
        assertEquals("Live TV", title.text.toString())
        rv.row(1).findViewById<View>(R.id.card_category).performClick()
        next = shadowOf(act).nextStartedActivity
        assertEquals(ChannelListActivity::class.java.name, next.component!!.className)
        assertEquals("2", next.getStringExtra("category_id"))
        assertEquals("News", next.getStringExtra("category_name"))

        // Row 2 is Sports. Choice 0 of its long-press dialog hides it, and the title then counts
        // the hidden category.
        assertTrue(rv.row(2).findViewById<View>(R.id.card_category).performLongClick())
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        TestSupport.waitFor { names() == listOf("All", "News", "Uncategorized") }
        assertEquals("Live TV  ·  1 hidden", title.text.toString())

        act.findViewById<View>(R.id.btn_vod).performClick()
        TestSupport.waitFor { names() == listOf("All", "Drama") }
        rv.row(0).findViewById<View>(R.id.card_category).performClick()
        next = shadowOf(act).nextStartedActivity
        assertEquals(VodListActivity::class.java.name, next.component!!.className)
        // The "All" row passes "all" as its category id.
        assertEquals("all", next.getStringExtra("category_id"))
        assertEquals("All", next.getStringExtra("category_name"))
    }

    @Test
    fun channelListMergesFiltersPlaysAndTogglesFavorite() {
        val a = providers()
        val act = Robolectric.buildActivity(ChannelListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChannelListActivity::class.java)
                .putExtra("category_id", "2").putExtra("category_name", "News")).setup().get()
        assertEquals("News", act.findViewById<TextView>(R.id.txt_title).text.toString())
        val rv = act.findViewById<RecyclerView>(R.id.recycler_channels)
        TestSupport.waitFor { rv.adapter?.itemCount ?: 0 > 0 }
        assertEquals(listOf("Al Jazeera", "BBC One HD", "CNN"), rv.texts(R.id.txt_channel_name))

        rv.row(0).performClick()
        val play = shadowOf(act).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        val base = a.url("/").toString().trimEnd('/')
        // The M3U entry keeps its playlist URL unchanged. Xtream entries are built as
        // /live/user/pass/<id>.ts on A's base URL.
        assertEquals(listOf("http://127.0.0.1/b/aj.ts", "$base/live/user/pass/1.ts", "$base/live/user/pass/2.ts"),
            play.getStringArrayListExtra("stream_urls"))
        assertEquals(listOf("Al Jazeera", "BBC One HD", "CNN"), play.getStringArrayListExtra("stream_names"))
        assertEquals(listOf("1", "1", "2"), play.getStringArrayListExtra("stream_ids"))
        assertEquals(listOf("B", "A", "A"), play.getStringArrayListExtra("server_ids"))
        assertEquals(0, play.getIntExtra("current_index", -1))
        // The whole list is passed along, with the clicked row as current_index and failover
        // turned on.
        assertTrue(play.getBooleanExtra("use_failover", false))

        val dao = AppDatabase.get(act).iptvDao()
        // A long press on row 2 (CNN) toggles the favorite. The second press removes it again.
        assertTrue(rv.row(2).performLongClick())
        assertEquals("Added to favorites ★", ShadowToast.getTextOfLatestToast())
        val fav = dao.getAllFavorites().single()
        assertEquals(listOf("2", "CNN", "$base/live/user/pass/2.ts", "live"), listOf(fav.streamId, fav.name, fav.streamUrl, fav.type))
        rv.row(2).performLongClick()
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast())
        assertFalse(dao.isFavorite("2"))
    }

    @Test
    fun m3uEntriesBecomeCategoriesAndChannels() = runBlocking {
        m3uProvider()
        val cats = engine.getAllLiveCategories()
        // Categories get ids in order: group "News" becomes "0", and "Uncategorized" for the
        // ungrouped entry becomes "1".
        assertEquals(listOf("0" to "News", "1" to "Uncategorized"), cats.map { it.categoryId to it.categoryName })
        val all = engine.getAllLiveStreams()
        assertEquals(listOf("Al Jazeera", "BBC One", "Local TV"), all.map { it.name })
        val bbc = all[1]
        // The channel's categoryId holds the group name "News", not the "0" id given to the
        // category.
        assertEquals(listOf("http://127.0.0.1/bbc.png", "http://127.0.0.1/b/bbc.ts", "News"),
            listOf(bbc.icon, bbc.primaryUrl, bbc.categoryId))
        assertEquals(listOf("Local TV"), engine.getAllLiveStreams("Uncategorized").map { it.name })
    }

    @Test
    fun mergingByNormalizedNameAndFailoverOrderFollowFailures() = runBlocking {
        val a = TestSupport.xtreamServer(mapOf("get_live_streams" to
            """[{"name":"BBC One HD","stream_id":1,"stream_icon":"","epg_channel_id":"","category_id":1,"direct_source":""},
                {"name":"ESPN","stream_id":2,"stream_icon":"","epg_channel_id":"","category_id":1,"direct_source":""}]"""))
        val down = TestSupport.xtreamServer(emptyMap())
        val b = TestSupport.xtreamServer(mapOf("get_live_streams" to
            """[{"name":"bbc one","stream_id":7,"stream_icon":"http://127.0.0.1/b.png","epg_channel_id":"","category_id":3,"direct_source":""},
                {"name":"ESPNHD","stream_id":8,"stream_icon":"","epg_channel_id":"","category_id":3,"direct_source":""}]"""))
        web += listOf(a, down, b)
        TestSupport.addServer(a, "A"); TestSupport.addServer(down, "Down"); TestSupport.addServer(b, "B")

        val all = engine.getAllLiveStreams()
        // Each merged channel counts two providers. The name and primary server come from A.
        assertEquals(listOf("BBC One HD" to 2, "ESPN" to 2), all.map { it.name to it.providerCount })
        // A's icon is empty, so B's icon is used.
        assertEquals(listOf("A", "http://127.0.0.1/b.png"), listOf(all[0].primaryServerId, all[0].icon))

        val order = { engine.getFailoverUrls("BBC One").map { it.serverId } }
        assertEquals(listOf("A", "B"), order())
        // Two failures reported under the full name "BBC One HD" are enough to put B ahead for the
        // lookup "BBC One".
        repeat(2) { engine.reportFailure("BBC One HD", "A") }
        assertEquals(listOf("B", "A"), order())
        // A success reported under "bbc one" leaves the order as it is. The same report under "BBC
        // One" restores A to first place.
        engine.reportSuccess("bbc one", "A")
        assertEquals(listOf("B", "A"), order())
        engine.reportSuccess("BBC One", "A")
        assertEquals(listOf("A", "B"), order())
        // "ESPN HD" finds both entries, each with its own provider's stream id.
        assertEquals(listOf("2" to "A", "8" to "B"), engine.getFailoverUrls("ESPN HD").map { it.streamId to it.serverId })

        // The start time is formatted in the device's own time zone, so the expected value is
        // built the same way.
        val start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(1_700_000_000L))
        // a.url("/") ends with a slash. The catch-up path is
        // timeshift/user/pass/<duration>/<start>/<id>.ts.
        assertEquals("${a.url("/")}timeshift/user/pass/60/$start/2.ts", engine.getCatchupUrl("2", "A", 1_700_000_000L, 60))
    }
}
