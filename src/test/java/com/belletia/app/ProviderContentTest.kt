/*
 * Drives the content screens (movie list, movie detail, series list, episodes, search and
 * programme guide) under Robolectric against MockWebServer instances that stand in for providers
 * answering player_api.php. Each test starts one or more mocks through provider or actions, opens
 * an activity with intent extras, and waits through TestSupport.waitFor until the background load
 * sets an adapter or hides the progress bar. It then forces a layout with rows to read what is
 * shown, and clicks rows to check the Intent the screen starts next. Expected stream URLs are
 * built from each mock's own url, so they follow whatever port it was given.
 */
package com.belletia.app

import android.app.SearchManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.db.AppDatabase
import com.belletia.app.ui.categories.ChannelListActivity
import com.belletia.app.ui.categories.EpisodesActivity
import com.belletia.app.ui.categories.SearchActivity
import com.belletia.app.ui.categories.SeriesListActivity
import com.belletia.app.ui.categories.VodAdapter
import com.belletia.app.ui.categories.VodDetailActivity
import com.belletia.app.ui.categories.VodListActivity
import com.belletia.app.ui.epg.EpgGridActivity
import com.belletia.app.ui.player.PlayerActivity
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProviderContentTest {
    /**
     * Collects every mock started by provider so tearDown can shut each one down; tests never shut
     * them down themselves.
     */
    private val servers = mutableListOf<MockWebServer>()
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Singletons are reset both before and after each test, so a provider or database left by one
     * test cannot show up in the next.
     */
    @Before fun setUp() = TestSupport.resetSingletons()
    @After fun tearDown() {
        // Mocks are shut down before the second reset, so nothing still loading in the app can
        // reach a live server afterwards.
        servers.forEach { it.shutdown() }
        TestSupport.resetSingletons()
    }

    /** A saved Xtream Codes provider whose player_api.php answers are given by [answer]. */
    private fun provider(name: String, delayMs: Long = 0, answer: (HttpUrl) -> String?): MockWebServer {
        // Each provider gets its own MockWebServer, and so its own port; tests with two providers
        // (A and B) check which address a stream URL was built from.
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Only paths ending in /player_api.php reach answer. Any other path, or an answer
                // of null, becomes a 404, so a test answers just the requests it expects. For
                // example, an answer that only returns a body for action=get_vod_streams makes
                // every other action fail.
                val body = if (url.encodedPath.endsWith("/player_api.php")) answer(url) else null
                // The body is held back by delayMs. The search-intent test uses 500 ms so the
                // query arrives before content has loaded.
                return body?.let { MockResponse().setBody(it).setBodyDelay(delayMs, TimeUnit.MILLISECONDS) }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        // start binds the port, and it must come before addServer, which needs the server's
        // address.
        server.start()
        servers += server
        // Registers the started mock with TestSupport under the given name; the name is what the
        // grouping and duplicate tests refer to as A and B.
        TestSupport.addServer(server, name)
        return server
    }

    /**
     * Looks up the request's action query parameter in answers. An action not listed maps to null
     * and so gets a 404. If the same action is given twice, the later pair wins, as mapOf keeps
     * the last value for a key.
     */
    private fun actions(name: String, delayMs: Long = 0, vararg answers: Pair<String, String>) =
        provider(name, delayMs) { mapOf(*answers)[it.queryParameter("action")] }

    /**
     * Builds a JSON array from items 1..n joined by commas. For example, items(2) { "x$it" } gives
     * [x1,x2], and n = 0 gives [].
     */
    private fun items(n: Int, item: (Int) -> String) = (1..n).joinToString(",", "[", "]", transform = item)

    /**
     * With no window attached, the RecyclerView has to be measured and laid out by hand before it
     * creates and binds row views.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        // The 20000 px height is there so the rows these tests expect are all laid out. Only
        // attached children are returned, so rows outside the laid-out area would be missing from
        // the list.
        layout(0, 0, 1920, 20000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Walks the view tree depth-first in child order and collects the text of every TextView, so a
     * whole row can be compared as one list such as [E1, Secrets, 00:51:00]. Views that are
     * neither TextView nor ViewGroup add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView, which fails the test.
     */
    private fun text(view: View) = (view as TextView).text.toString()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * consumes one started activity. If nothing was started, the null intent makes the component
     * access throw and the test fails.
     */
    private fun started(activity: android.app.Activity, cls: Class<*>): Intent =
        shadowOf(activity).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun vodListMergesServersDropsRepeatedNamesAndOpensDetail() {
        // B's " avengers " differs from A's "Avengers" only in case and surrounding spaces. The
        // expected list at 111 shows the screen treats them as the same name and keeps only the
        // first.
        val vod = mapOf(
            "A" to """[{"name":"Avengers","stream_id":11,"rating":"7.5","container_extension":"mkv"},{"name":"Up","stream_id":12}]""",
            "B" to """[{"name":" avengers ","stream_id":99},{"name":"Cars","stream_id":5}]""")
        // The map keeps insertion order, so the destructuring assigns A's mock to a and B's mock
        // to b.
        val (a, b) = vod.map { (name, body) -> provider(name) {
            // Answers only get_vod_streams with category_id 3, so the list loads only if the
            // screen passes the intent's category_id through.
            body.takeIf { _ -> it.queryParameter("action") == "get_vod_streams" && it.queryParameter("category_id") == "3" }
        } }
        val intent = Intent(app, VodListActivity::class.java).putExtra("category_id", "3").putExtra("category_name", "Action")
        val activity = Robolectric.buildActivity(VodListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_channels)
        // The adapter is set only once loading has finished, so the checks below see the merged
        // result.
        TestSupport.waitFor { list.adapter != null }

        assertEquals("Action", text(activity.findViewById(R.id.txt_title)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        val rows = list.rows()
        // Shows the merged order: A's items as A sent them, then B's items that are not repeats.
        assertEquals(listOf("Avengers", "Up", "Cars"), rows.map { text(it.findViewById(R.id.txt_vod_name)) })
        assertEquals("7.5", text(rows[0].findViewById(R.id.txt_rating)))
        rows[0].performClick()
        val detail = started(activity, VodDetailActivity::class.java)
        assertEquals("11", detail.getStringExtra("stream_id"))
        assertEquals("Avengers", detail.getStringExtra("stream_name"))
        assertEquals("mkv", detail.getStringExtra("container_ext"))
        // A movie URL has the form <server>/movie/user/pass/<stream_id>.<container_extension>,
        // built on the address of the provider the item came from (here a, with mkv).
        assertEquals(a.url("/movie/user/pass/11.mkv").toString(), detail.getStringExtra("stream_url"))
        // Cars came from B and has no container_extension, so its URL uses b's address and the
        // extension falls back to mp4.
        rows[2].performClick()
        assertEquals(b.url("/movie/user/pass/5.mp4").toString(),
            started(activity, VodDetailActivity::class.java).getStringExtra("stream_url"))

        // Up has no stream_icon. Painting its poster red and binding the same holder again must
        // bring the placeholder back, so a reused row cannot keep an image from an earlier item.
        val card = list.getChildViewHolder(rows[1]) as VodAdapter.ViewHolder
        card.imgPoster.setImageDrawable(ColorDrawable(Color.RED))
        list.adapter!!.bindViewHolder(card, 1)
        assertEquals(R.drawable.ic_movie_placeholder, shadowOf(card.imgPoster.drawable).createdFromResId)
    }

    @Test
    fun vodDetailShowsInfoTogglesFavoriteAndPlaysMovie() {
        // Answers only get_vod_info for vod_id 11; any other request gets a 404 and the detail
        // fields would not fill.
        val server = provider("A") {
            """{"info":{"name":"Avengers: Endgame","releasedate":"2019-04-24","rating":8.4,"duration":"03:01:00",
               "genre":"Action","plot":"The finale.","director":"Russo","cast":"Downey",
               "movie_image":"http://127.0.0.1:1/p.jpg","backdrop_path":["http://127.0.0.1:1/b.jpg"]},
               "movie_data":{"stream_id":11}}"""
                .takeIf { _ -> it.queryParameter("action") == "get_vod_info" && it.queryParameter("vod_id") == "11" }
        }
        // stream_url is passed empty, yet 161 expects a full movie URL, so the detail screen's
        // play URL comes from stream_id and container_ext.
        val intent = Intent(app, VodDetailActivity::class.java).putExtra("stream_id", "11")
            .putExtra("stream_name", "Avengers").putExtra("stream_icon", "").putExtra("stream_url", "")
            .putExtra("container_ext", "mkv")
        val activity = Robolectric.buildActivity(VodDetailActivity::class.java, intent).setup().get()
        val favorite = activity.findViewById<View>(R.id.btn_favorite)
        // Read before the info request finishes, so the favourite label does not depend on
        // loading.
        assertEquals("☆ Add to Favorites", text(favorite))
        // The progress bar hides once the info answer has been applied to the views.
        TestSupport.waitFor { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }

        // The year field shows only the year part of releasedate; the numeric rating shows with a
        // star prefix; director and cast show with their labels.
        assertEquals(listOf("Avengers: Endgame", "2019", "⭐ 8.4", "03:01:00", "Action", "The finale.", "Director: Russo", "Cast: Downey"),
            listOf(R.id.txt_vod_title, R.id.txt_vod_year, R.id.txt_vod_rating, R.id.txt_vod_duration, R.id.txt_vod_genre,
                R.id.txt_vod_description, R.id.txt_vod_director, R.id.txt_vod_cast).map { text(activity.findViewById(it)) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txt_vod_cast).visibility)

        // Uses the same database the screen writes to, so each click can be checked against stored
        // state.
        val dao = AppDatabase.get(app).iptvDao()
        // Two clicks check both directions: the first stores the favourite, the second removes it,
        // and the label follows each time.
        favorite.performClick()
        assertEquals("★ Favorited", text(favorite))
        assertTrue(dao.isFavorite("11"))
        favorite.performClick()
        assertEquals("☆ Add to Favorites", text(favorite))
        assertFalse(dao.isFavorite("11"))

        activity.findViewById<View>(R.id.btn_play).performClick()
        val player = started(activity, PlayerActivity::class.java)
        assertEquals(server.url("/movie/user/pass/11.mkv").toString(), player.getStringExtra("stream_url"))
        assertEquals("11", player.getStringExtra("stream_id"))
    }

    @Test
    fun seriesListMergesServersDropsRepeatedNamesAndOpensEpisodes() {
        // "DARK" from B matches A's "Dark" apart from case, so 176 expects it to be dropped.
        actions("A", 0, "get_series" to """[{"name":"Dark","series_id":7,"cover":""},{"name":"Lost","series_id":8}]""")
        actions("B", 0, "get_series" to """[{"name":"DARK","series_id":70},{"name":"Fargo","series_id":9}]""")
        // The mocks ignore category_id, so "all" only has to reach the screen for its list to
        // load.
        val intent = Intent(app, SeriesListActivity::class.java).putExtra("category_id", "all").putExtra("category_name", "Drama")
        val activity = Robolectric.buildActivity(SeriesListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_channels)
        TestSupport.waitFor { list.adapter != null }

        assertEquals("Drama", text(activity.findViewById(R.id.txt_title)))
        val rows = list.rows()
        assertEquals(listOf("Dark", "Lost", "Fargo"), rows.map { text(it.findViewById(R.id.txt_vod_name)) })
        rows[0].performClick()
        val episodes = started(activity, EpisodesActivity::class.java)
        // The kept entry is A's (series_id 7), not B's (70), because the first occurrence wins.
        assertEquals("7", episodes.getStringExtra("series_id"))
        assertEquals("Dark", episodes.getStringExtra("series_name"))
    }

    @Test
    fun episodesShowSeasonsInOrderTheirEpisodesAndPlayOne() {
        // Episode groups are keyed "2", "10", "1" in that order. Ids are given both as strings and
        // as numbers, and the expected output accepts both.
        val server = provider("A") {
            """{"seasons":[],"info":{"name":"Dark"},"episodes":{
               "2":[{"id":"201","episode_num":1,"title":"Ghosts","container_extension":"mkv","info":{"duration":"00:50:00"}}],
               "10":[{"id":"1001","episode_num":1,"title":"End","container_extension":"mkv","info":{}}],
               "1":[{"id":101,"episode_num":1,"title":"Secrets","container_extension":"mp4","info":{"duration":"00:51:00"}},
                    {"id":102,"episode_num":2,"title":"Lies","container_extension":"mp4","info":{"duration":"00:45:00"}}]}}"""
                .takeIf { _ -> it.queryParameter("action") == "get_series_info" && it.queryParameter("series_id") == "7" }
        }
        val intent = Intent(app, EpisodesActivity::class.java).putExtra("series_id", "7").putExtra("series_name", "Dark")
        val activity = Robolectric.buildActivity(EpisodesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_episodes)
        assertEquals("Dark", text(activity.findViewById(R.id.txt_title)))
        TestSupport.waitFor { list.adapter != null }

        val spinner = activity.findViewById<Spinner>(R.id.spinner_season)
        // Seasons are ordered by number, not by text: sorting the keys as strings would give 1,
        // 10, 2. The first season starts selected.
        assertEquals(listOf("Season 1", "Season 2", "Season 10"), (0 until spinner.count).map { spinner.adapter.getItem(it) })
        assertEquals(listOf("E1", "Secrets", "00:51:00", "E2", "Lies", "00:45:00"), list.rows().flatMap { it.texts() })

        spinner.setSelection(1)
        // The selection change is handled on the main looper, so it is advanced before the rows
        // are read again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val rows = list.rows()
        assertEquals(listOf("E1", "Ghosts", "00:50:00"), rows.flatMap { it.texts() })
        rows[0].performClick()
        val player = started(activity, PlayerActivity::class.java)
        // An episode URL has the form <server>/series/user/pass/<id>.<container_extension>.
        assertEquals(server.url("/series/user/pass/201.mkv").toString(), player.getStringExtra("stream_url"))
        // The player title joins the series name and the episode title with " - ".
        assertEquals("Dark - Ghosts", player.getStringExtra("stream_name"))
        assertEquals("201", player.getStringExtra("stream_id"))
    }

    @Test
    fun providerNullsReadAsModelDefaultsSoEveryItemIsListedAndPlays() {
        // Optional fields arrive as explicit nulls, or are left out. Each screen must still list
        // every item and build a playable URL.
        val server = actions("A", 0,
            "get_live_streams" to """[{"num":1,"name":"News","stream_id":1},{"num":4,"name":"Null Field TV","stream_id":104,
                "stream_icon":null,"epg_channel_id":null,"category_id":"10","direct_source":null}]""",
            "get_vod_streams" to """[{"name":"Up","stream_id":12,"stream_icon":null,"rating":null,"container_extension":null}]""",
            "get_series" to """[{"name":"Dark","series_id":7,"cover":null}]""",
            "get_series_info" to """{"episodes":{"1":[{"id":"101","title":null,"container_extension":null,"info":null}]}}""")
        // Opens cls with string extras, waits until its list has an adapter, and returns the
        // activity together with its laid-out rows.
        fun <A : android.app.Activity> open(cls: Class<A>, list: Int, vararg extras: Pair<String, String>): Pair<A, List<View>> {
            val intent = Intent(app, cls).apply { extras.forEach { (key, value) -> putExtra(key, value) } }
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            val rv = activity.findViewById<RecyclerView>(list)
            TestSupport.waitFor { rv.adapter != null }
            return activity to rv.rows()
        }

        // The live list is opened with only a category_name, with no category_id.
        val (live, channels) = open(ChannelListActivity::class.java, R.id.recycler_channels, "category_name" to "All")
        assertEquals(listOf("News", "Null Field TV"), channels.map { text(it.findViewById(R.id.txt_channel_name)) })
        channels[1].performClick()
        val play = started(live, PlayerActivity::class.java)
        // The live player receives the whole list of URLs plus current_index. The URL at that
        // index must be the clicked channel's, with the .ts extension live streams use.
        assertEquals(server.url("/live/user/pass/104.ts").toString(),
            play.getStringArrayListExtra("stream_urls")!![play.getIntExtra("current_index", -1)])
        // Movie and series lists are both opened with category_id "all", and each must show its
        // single item even though cover, icon and rating are null.
        for ((cls, name) in listOf(VodListActivity::class.java to "Up", SeriesListActivity::class.java to "Dark")) {
            val rows = open(cls, R.id.recycler_channels, "category_id" to "all").second
            assertEquals(listOf(name), rows.map { text(it.findViewById(R.id.txt_vod_name)) })
        }
        val (episodes, rows) = open(EpisodesActivity::class.java, R.id.recycler_episodes, "series_id" to "7")
        rows.single().performClick()
        // A null container_extension on an episode falls back to mp4.
        assertEquals(server.url("/series/user/pass/101.mp4").toString(),
            started(episodes, PlayerActivity::class.java).getStringExtra("stream_url"))
    }

    /**
     * Typing alone is not enough. The main looper is advanced 300 ms so that any delayed search
     * run from the text change has finished before the rows are read.
     */
    private fun search(activity: SearchActivity, query: String): List<View> {
        activity.findViewById<EditText>(R.id.edt_search).setText(query)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return activity.findViewById<RecyclerView>(R.id.recycler_results).rows()
    }

    /**
     * loaded = false skips waiting for the progress bar, for tests whose provider is deliberately
     * slow.
     */
    private fun startSearch(intent: Intent = Intent(app, SearchActivity::class.java), loaded: Boolean = true) =
        Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get().also { activity ->
            if (loaded) TestSupport.waitFor { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        }

    @Test
    fun searchListsLiveMoviesAndSeriesAndOpensEach() {
        // "Sport" does not contain "news", so it must be left out; the other names contain it in
        // different cases.
        val server = actions("A", 0,
            "get_live_streams" to """[{"num":1,"name":"Newsroom","stream_id":1},{"num":2,"name":"Sport","stream_id":2}]""",
            "get_vod_streams" to """[{"name":"The News Movie","stream_id":10,"container_extension":"mkv"}]""",
            "get_series" to """[{"name":"Newsreaders","series_id":3}]""")
        val activity = startSearch()
        val noResults = activity.findViewById<TextView>(R.id.txt_no_results)

        val rows = search(activity, "news")
        // Results are grouped as live, then movie, then series. Each row shows the name followed
        // by its kind label.
        assertEquals(listOf("Newsroom", "LIVE", "The News Movie", "MOVIE", "Newsreaders", "SERIES"), rows.flatMap { it.texts() })
        assertEquals(View.GONE, noResults.visibility)
        // A live result opens the player directly, with the live URL.
        rows[0].performClick()
        assertEquals(server.url("/live/user/pass/1.ts").toString(),
            started(activity, PlayerActivity::class.java).getStringExtra("stream_url"))
        // A movie result also opens the player directly, not the detail screen, with the movie URL
        // and its mkv extension.
        rows[1].performClick()
        assertEquals(server.url("/movie/user/pass/10.mkv").toString(),
            started(activity, PlayerActivity::class.java).getStringExtra("stream_url"))
        // A series result opens the episode screen for that series_id.
        rows[2].performClick()
        assertEquals("3", started(activity, EpisodesActivity::class.java).getStringExtra("series_id"))

        // With no match, the list is empty and the no-results text shows the query in quotes.
        assertTrue(search(activity, "zz").isEmpty())
        assertEquals(View.VISIBLE, noResults.visibility)
        assertEquals("No results for \"zz\"", noResults.text.toString())
    }

    @Test
    fun searchDropsRepeatedNamesCapsEachKindAndIgnoresOneLetter() {
        // A has 25 matching items of each kind; the 26th movie, "Other Film", does not match
        // "match".
        actions("A", 0,
            "get_live_streams" to items(25) { """{"name":"Match L$it","stream_id":$it}""" },
            "get_vod_streams" to items(26) { """{"name":"${if (it > 25) "Other Film" else "Match M$it"}","stream_id":$it}""" },
            "get_series" to items(25) { """{"name":"Match S$it","series_id":$it}""" })
        // B repeats A's "Other Film" with different case and a trailing space, and adds "Extra
        // Cut", which only B has.
        val b = actions("B", 0, "get_vod_streams" to """[{"name":"other film ","stream_id":91},{"name":"Extra Cut","stream_id":93}]""",
            "get_series" to """[{"name":"Other Show","series_id":92}]""")
        val activity = startSearch()

        val capped = search(activity, "match").flatMap { it.texts() }
        // Each kind is cut to 20 results, even though 25 of each match.
        assertEquals(listOf(20, 20, 20), listOf("LIVE", "MOVIE", "SERIES").map { type -> capped.count { it == type } })
        // The repeated film shows once, under A's spelling.
        assertEquals(listOf("Other Film", "MOVIE", "Other Show", "SERIES"), search(activity, "other").flatMap { it.texts() })
        // Extra Cut exists only on B, so its URL uses b's address; with no extension given, it
        // falls back to mp4.
        search(activity, "extra").single().performClick()
        assertEquals(b.url("/movie/user/pass/93.mp4").toString(),
            started(activity, PlayerActivity::class.java).getStringExtra("stream_url"))
        // A one-letter query shows no results. It leaves the list with no adapter, even after
        // earlier searches, and keeps the no-results text hidden.
        assertTrue(search(activity, "o").isEmpty())
        assertNull(activity.findViewById<RecyclerView>(R.id.recycler_results).adapter)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_no_results).visibility)
    }

    @Test
    fun searchIntentSearchesItsQueryOnceContentHasLoaded() {
        // Every answer is delayed 500 ms, so the search query is in place before any content
        // arrives.
        actions("A", 500, "get_live_streams" to """[{"num":1,"name":"News 24","stream_id":1}]""",
            "get_vod_streams" to "[]", "get_series" to "[]")
        val intent = Intent(app, SearchActivity::class.java).setAction(Intent.ACTION_SEARCH)
            .putExtra(SearchManager.QUERY, "news")
        val activity = startSearch(intent, loaded = false)
        // The query from the ACTION_SEARCH intent is copied into the search box at once.
        assertEquals("news", activity.findViewById<EditText>(R.id.edt_search).text.toString())
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

        val list = activity.findViewById<RecyclerView>(R.id.recycler_results)
        // Results appear once loading finishes, with no further typing, so the pending query must
        // be run again after content loads.
        TestSupport.waitFor { list.adapter != null }
        assertEquals(listOf("News 24", "LIVE"), list.rows().flatMap { it.texts() })
    }

    @Test
    fun guideShowsEachChannelsOwnListingsAndPlaysTheClickedOne() {
        // Builds a get_short_epg answer with one listing whose start and stop are sent as strings.
        fun epg(title: String) = """{"epg_listings":[{"title":"$title","start_timestamp":"1700000000","stop_timestamp":"1700003600"}]}"""
        val a = provider("A") {
            // Only stream 1 of A has a listing; stream 2 answers with an empty list.
            when (it.queryParameter("action")) {
                "get_live_streams" -> """[{"num":1,"name":"News","stream_id":1},{"num":2,"name":"Kids","stream_id":2}]"""
                "get_short_epg" -> if (it.queryParameter("stream_id") == "1") epg("Morning News") else """{"epg_listings":[]}"""
                else -> null
            }
        }
        // B's Sports also has stream_id 1, like A's News, yet each row must show its own
        // provider's listing.
        provider("B") {
            when (it.queryParameter("action")) {
                "get_live_streams" -> """[{"num":1,"name":"Sports","stream_id":1}]"""
                "get_short_epg" -> epg("Football")
                else -> null
            }
        }
        val activity = Robolectric.buildActivity(EpgGridActivity::class.java, Intent(app, EpgGridActivity::class.java)).setup().get()
        assertTrue(text(activity.findViewById(R.id.txt_date)).isNotEmpty())
        val grid = activity.findViewById<RecyclerView>(R.id.epg_grid_view)
        // Waits for all three channels from both providers and for the progress bar to hide.
        TestSupport.waitFor { grid.adapter!!.itemCount == 3 && activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }

        val rows = grid.rows()
        val shown = rows.map { it.texts() }
        // Channels from both providers appear in one list ordered by name.
        assertEquals(listOf("Kids", "News", "Sports"), shown.map { it[0] })
        // A channel with no listings shows a fixed placeholder in place of a programme.
        assertEquals("No programme information", shown[0][1])
        // Only the end is checked, because the test does not fix the text placed before the title.
        assertTrue(shown[1][1], shown[1][1].endsWith(" Morning News"))
        assertTrue(shown[2][1], shown[2][1].endsWith(" Football"))

        // Row 1 is News from A, so the player URL must use a's address and stream 1.
        rows[1].performClick()
        val player = started(activity, PlayerActivity::class.java)
        assertEquals(a.url("/live/user/pass/1.ts").toString(), player.getStringExtra("stream_url"))
        assertEquals("News", player.getStringExtra("stream_name"))
        assertEquals("1", player.getStringExtra("stream_id"))
    }
}
