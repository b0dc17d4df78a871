/*
 * Robolectric tests that drive the favorites/history, kids zone, radio, parental-control and
 * category-visibility screens through their real views. Each test first seeds state: DAO rows,
 * MockWebServer instances registered through TestSupport, or ParentalManager settings. It then
 * builds an activity, clicks views and asserts on rendered rows, started intents, dialogs and
 * toasts. Singletons are reset before and after every test. Every server a helper starts is kept
 * in servers so tearDown can shut it down. The RecyclerView helpers force a measure and layout
 * pass so rows exist as child views, and idle runs work posted to the main looper.
 */
package com.belletia.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.FavoriteEntity
import com.belletia.app.db.HistoryEntity
import com.belletia.app.models.ServerType
import com.belletia.app.ui.categories.CategoriesActivity
import com.belletia.app.ui.categories.CategoryPreferencesActivity
import com.belletia.app.ui.categories.EpisodesActivity
import com.belletia.app.ui.categories.FavoritesActivity
import com.belletia.app.ui.categories.KidsZoneActivity
import com.belletia.app.ui.categories.RadioActivity
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.parental.ParentalManager
import com.belletia.app.ui.parental.ParentalSettingsActivity
import com.belletia.app.ui.player.PlayerActivity
import com.belletia.app.utils.HiddenCategoriesManager
import com.belletia.app.utils.KidsMode
import com.belletia.app.utils.RadioManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryFamilyTest {
    /**
     * A getter, so each access returns the application Robolectric created for the current test
     * rather than one captured earlier.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by liveServer and kidsServer; tearDown shuts every entry down so no server outlives
     * its test.
     */
    private val servers = mutableListOf<MockWebServer>()

    @Before fun setUp() = TestSupport.resetSingletons()
    /**
     * Servers are shut down before the second reset, leaving nothing registered or running for the
     * next test.
     */
    @After fun tearDown() { servers.forEach { it.shutdown() }; TestSupport.resetSingletons() }

    /**
     * Robolectric does not lay out views on its own, so without this pass the RecyclerView would
     * have no child rows. The exact 1920x8000 size is tall enough for the short lists in these
     * tests to get a child view for every item.
     */
    private fun RecyclerView.laidOut(): RecyclerView {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        measure(spec(1920), spec(8000)); layout(0, 0, 1920, 8000)
        return this
    }
    /**
     * Reads the given TextView from each attached child in layout order, so only rows that are
     * laid out appear in the result.
     */
    private fun RecyclerView.names(id: Int) =
        laidOut().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() } }
    /**
     * The holder is looked up by adapter position after layout; the !! throws if that position has
     * no bound view.
     */
    private fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Runs main-looper tasks due within ms, advancing the clock by that amount; the default of 0
     * runs only what is already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Pops the next queued start intent; it returns null when nothing was started, which makes the
     * callers' component!! fail.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /**
     * Indexed by digit value, so digits[7] is R.id.btn_7.
     */
    private val digits get() = listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
        R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)

    private fun pinDialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun pinTitle() = pinDialog().findViewById<TextView>(R.id.txt_pin_title).text.toString()
    /**
     * Each character becomes an index by subtracting '0', for example '5' - '0' = 5. No confirm
     * button is clicked, so the tests rely on the dialog reacting to the digit clicks alone. The
     * idle afterwards runs anything the dialog posted.
     */
    private fun enterPin(pin: String) {
        val d = pinDialog()
        assertTrue(d.isShowing)
        pin.forEach { d.findViewById<View>(digits[it - '0']).performClick() }
        idle()
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private fun View.firstEdit(): EditText? = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstEdit() }
        else -> null
    }
    /**
     * Fills the first text field of the latest framework AlertDialog and presses its positive
     * button; the !! fails if the dialog has no window or no EditText.
     */
    private fun answerAlert(text: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.window!!.decorView.firstEdit()!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Ids are 1-based by list position with parent_id 0. For example, ["News","Sports"] gives ids
     * 1 and 2. Names are spliced in unescaped, so they must not contain quotes or backslashes.
     */
    private fun catsJson(cats: List<String>) =
        cats.mapIndexed { i, c -> """{"category_id":${i + 1},"category_name":"$c","parent_id":0}""" }.joinToString(",", "[", "]")
    /**
     * Answers the live and VOD category actions with generated JSON, the VOD list being empty
     * unless given, and registers the server with both TestSupport and servers.
     */
    private fun liveServer(vararg cats: String, vod: List<String> = emptyList()) =
        TestSupport.xtreamServer(mapOf("get_live_categories" to catsJson(cats.toList()), "get_vod_categories" to catsJson(vod)))
            .also { servers += it; TestSupport.addServer(it) }

    @Test
    fun favoritesAndHistoryTabsPlayRemoveAndClear() {
        // Seeding order differs from timestamp order, so the later assertions check sorting by
        // addedAt and lastWatched, newest first.
        val dao = AppDatabase.get(ctx).iptvDao()
        dao.addFavorite(FavoriteEntity("1", "Old News", "http://127.0.0.1/1.ts", addedAt = 1000))
        // A series favorite with an empty URL and seriesId "9"; the test expects it to open
        // EpisodesActivity instead of the player.
        dao.addFavorite(FavoriteEntity("s9", "Drama", "", type = "series", seriesId = "9", addedAt = 2000))
        dao.addHistory(HistoryEntity("2", "Earlier", "http://127.0.0.1/2.ts", lastWatched = 1000))
        // A series history entry with no seriesId; the test expects it to go straight to the
        // player with its URL.
        dao.addHistory(HistoryEntity("s5", "No Id Show", "http://127.0.0.1/5.mp4", type = "series", lastWatched = 3000))
        dao.addHistory(HistoryEntity("3", "Later", "http://127.0.0.1/3.ts", lastWatched = 2000))

        // Launched with no extras, and the screen opens on the Favorites tab.
        val a = Robolectric.buildActivity(FavoritesActivity::class.java, Intent(ctx, FavoritesActivity::class.java)).setup().get()
        val list = a.rv(R.id.recycler_items)
        assertEquals("Favorites", a.text(R.id.txt_title))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_clear_history).visibility)
        // Drama (addedAt 2000) comes before Old News (addedAt 1000).
        assertEquals(listOf("Drama", "Old News"), list.names(R.id.txt_fh_name))
        assertEquals("SERIES", list.row(0).findViewById<TextView>(R.id.txt_fh_type).text)

        list.row(0).performClick()
        started(a).let { assertEquals(EpisodesActivity::class.java.name, it.component!!.className); assertEquals("9", it.getStringExtra("series_id")) }
        list.row(1).performClick()
        started(a).let { assertEquals(PlayerActivity::class.java.name, it.component!!.className); assertEquals("http://127.0.0.1/1.ts", it.getStringExtra("stream_url")) }

        // After Drama is removed, row 0 is Old News; removing it as well empties both the list and
        // the table.
        list.row(0).findViewById<View>(R.id.btn_fh_remove).performClick()
        assertEquals(listOf("Old News"), list.names(R.id.txt_fh_name))
        list.row(0).findViewById<View>(R.id.btn_fh_remove).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txt_empty).visibility)
        assertTrue(a.text(R.id.txt_empty).startsWith("No favorites yet"))
        assertTrue(dao.getAllFavorites().isEmpty())

        a.findViewById<Button>(R.id.btn_history).performClick()
        assertEquals("Watch History", a.text(R.id.txt_title))
        assertEquals(View.GONE, a.findViewById<View>(R.id.txt_empty).visibility)
        // Sorted by lastWatched descending: 3000, 2000, 1000.
        assertEquals(listOf("No Id Show", "Later", "Earlier"), list.names(R.id.txt_fh_name))
        list.row(0).performClick()
        started(a).let { assertEquals(PlayerActivity::class.java.name, it.component!!.className); assertEquals("http://127.0.0.1/5.mp4", it.getStringExtra("stream_url")) }
        // Row 2 is Earlier, the oldest entry.
        list.row(2).findViewById<View>(R.id.btn_fh_remove).performClick()
        assertEquals(listOf("No Id Show", "Later"), list.names(R.id.txt_fh_name))

        // The clear-history confirmation is an AppCompat AlertDialog, hence the cast, unlike the
        // framework dialog that answerAlert reads. The negative button must leave both remaining
        // rows in place.
        a.findViewById<View>(R.id.btn_clear_history).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, dao.getRecentHistory(50).size)
        a.findViewById<View>(R.id.btn_clear_history).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dao.getRecentHistory(50).isEmpty())
        assertTrue(a.text(R.id.txt_empty).startsWith("No watch history yet"))
        // Once history is cleared, the screen detaches the adapter instead of showing an empty
        // one.
        assertEquals(null, list.adapter)
    }

    /**
     * Four entries are in the Kids group and three in General, which lets the kids tests tell
     * matching by name apart from matching by group.
     */
    private val kidsPlaylist = """
        #EXTM3U
        #EXTINF:-1 group-title="Kids",Disney Channel
        http://127.0.0.1/disney.ts
        #EXTINF:-1 group-title="Kids",Disney News
        http://127.0.0.1/dnews.ts
        #EXTINF:-1 group-title="Kids",Teletubbies
        http://127.0.0.1/tubbies.ts
        #EXTINF:-1 group-title="General",Cartoon Network
        http://127.0.0.1/cn.ts
        #EXTINF:-1 group-title="Kids",Kids Crime Files
        http://127.0.0.1/crime.ts
        #EXTINF:-1 group-title="General",CNN
        http://127.0.0.1/cnn.ts
        #EXTINF:-1 group-title="General",Disney XD
        http://127.0.0.1/dxd.ts
    """.trimIndent()

    /**
     * The route lambda serves the playlist only for /kids.m3u and returns null for other paths.
     * The server is registered as an M3U source pointing at that path.
     */
    private fun kidsServer() = TestSupport.xtreamServer(emptyMap()) {
        if (it == "/kids.m3u") MockResponse().setBody(kidsPlaylist) else null
    }.also { servers += it; TestSupport.addServer(it, type = ServerType.M3U, path = "/kids.m3u") }

    /**
     * Finds a tile by its displayed name; a missing name gives indexOf -1, and row then fails. The
     * progress bar turning GONE is used as the signal that channels have loaded.
     */
    private fun openKidsCategory(a: Activity, name: String) {
        val grid = a.rv(R.id.recycler_channels)
        grid.row(grid.names(R.id.txt_category_name).indexOf(name)).performClick()
        TestSupport.waitFor { a.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    @Test
    fun kidsZoneLockedFromHomeListsKidsChannelsAndExitsOnlyWithPin() {
        kidsServer()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tile_kids).performLongClick()
        answerAlert("2468")
        val intent = started(home)
        assertEquals(KidsZoneActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("locked_mode", false))

        val a = Robolectric.buildActivity(KidsZoneActivity::class.java, intent).setup().get()
        val kids = KidsMode.get(ctx)
        assertTrue(kids.isActive())
        assertEquals("Kids Zone", a.text(R.id.txt_title))
        // These six categories are fixed and shown before any channel is loaded.
        assertEquals(listOf("Cartoons", "Disney", "Nickelodeon", "Learning", "Kids Movies", "All Kids Channels"),
            a.rv(R.id.recycler_channels).names(R.id.txt_category_name))

        openKidsCategory(a, "Disney")
        val list = a.rv(R.id.recycler_channels)
        assertEquals("Disney", a.text(R.id.txt_title))
        // Disney News is absent even though it is in the Kids group and names Disney.
        assertEquals(listOf("Disney Channel", "Disney XD"), list.names(R.id.txt_channel_name))
        // The player receives the whole category list, and current_index is the clicked row, here
        // 1.
        list.row(1).performClick()
        started(a).let {
            assertEquals(PlayerActivity::class.java.name, it.component!!.className)
            assertEquals(listOf("http://127.0.0.1/disney.ts", "http://127.0.0.1/dxd.ts"), it.getStringArrayListExtra("stream_urls"))
            assertEquals(listOf("Disney Channel", "Disney XD"), it.getStringArrayListExtra("stream_names"))
            assertEquals(1, it.getIntExtra("current_index", -1))
        }

        // The first back returns to the category grid. The second back asks for a PIN: a wrong one
        // keeps the zone active and shows a toast, and the right one finishes the activity and
        // turns KidsMode off.
        a.onBackPressed()
        assertEquals("Kids Zone", a.text(R.id.txt_title))
        a.onBackPressed()
        answerAlert("1111")
        assertFalse(a.isFinishing)
        assertTrue(kids.isActive())
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        a.onBackPressed()
        answerAlert("2468")
        assertTrue(a.isFinishing)
        assertFalse(kids.isActive())
    }

    @Test
    fun kidsCategoriesKeepKidsNamesOrGroupsDropBlockedWordsAndNarrow() {
        kidsServer()
        val a = Robolectric.buildActivity(KidsZoneActivity::class.java).setup().get()
        openKidsCategory(a, "All Kids Channels")
        assertEquals(listOf("Cartoon Network", "Disney Channel", "Disney XD", "Teletubbies"),
            a.rv(R.id.recycler_channels).names(R.id.txt_channel_name))
        a.onBackPressed()
        openKidsCategory(a, "Cartoons")
        assertEquals(listOf("Cartoon Network"), a.rv(R.id.recycler_channels).names(R.id.txt_channel_name))
        a.onBackPressed()
        // No channel matches Nickelodeon, so the adapter is empty and a toast explains why.
        openKidsCategory(a, "Nickelodeon")
        assertEquals(0, a.rv(R.id.recycler_channels).adapter!!.itemCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No kids channels found"))
        // Without the locked_mode extra used in the previous test, the second back finishes the
        // activity with no PIN prompt.
        a.onBackPressed()
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun radioGenresListStationsAndStationStartsPlayer() {
        val a = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        val list = a.rv(R.id.recycler_channels)
        assertEquals("Radio", a.text(R.id.txt_title))
        // Genre rows follow RadioManager.getGenres in order; row 2 is expected to be the
        // radio_rock genre.
        assertEquals(RadioManager.getGenres().map { it.categoryName }, list.names(R.id.txt_category_name))

        list.row(2).performClick()
        val rock = RadioManager.getStations("radio_rock")
        assertEquals("Rock", a.text(R.id.txt_title))
        assertEquals(rock.map { it.name }, list.names(R.id.txt_channel_name))
        // The player receives every Rock station URL, and current_index matches the clicked row,
        // 3.
        list.row(3).performClick()
        started(a).let {
            assertEquals(PlayerActivity::class.java.name, it.component!!.className)
            assertEquals(rock.map { s -> s.url }, it.getStringArrayListExtra("stream_urls"))
            assertEquals(3, it.getIntExtra("current_index", -1))
        }

        // Back goes through the OnBackPressedDispatcher here: first to the genre list, then out of
        // the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Radio", a.text(R.id.txt_title))
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun parentalPinIsSetChangedAndRemovedThroughPinDialog() {
        val pm = ParentalManager.get(ctx)
        val a = Robolectric.buildActivity(ParentalSettingsActivity::class.java).setup().get()
        assertEquals("Parental controls are OFF", a.text(R.id.txt_status))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_change_pin).visibility)

        // Setting a PIN takes two entries. A mismatching confirmation shows the error view, stores
        // nothing and keeps the dialog open. The next entry, 1234, is then accepted as the
        // confirmation.
        a.findViewById<View>(R.id.btn_set_pin).performClick()
        assertEquals("Set New PIN", pinTitle())
        enterPin("1234")
        assertEquals("Confirm PIN", pinTitle())
        enterPin("9999")
        assertEquals(View.VISIBLE, pinDialog().findViewById<View>(R.id.txt_pin_error).visibility)
        assertFalse(pm.isPinSet)
        enterPin("1234")
        assertFalse(pinDialog().isShowing)
        assertTrue(pm.isEnabled())
        assertEquals("Parental controls are ON", a.text(R.id.txt_status))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_change_pin).visibility)

        // Changing the PIN checks the current one first: a wrong 0000 keeps the dialog on "Current
        // PIN". After that come the new PIN and its confirmation.
        a.findViewById<View>(R.id.btn_change_pin).performClick()
        enterPin("0000")
        assertEquals("Current PIN", pinTitle())
        enterPin("1234")
        enterPin("5678")
        assertEquals("Confirm New PIN", pinTitle())
        enterPin("5678")
        pm.lock()
        assertFalse(pm.verifyPin("1234"))
        assertTrue(pm.verifyPin("5678"))

        // Removal needs the current PIN; the old 1234 is rejected and the PIN stays set until 5678
        // is entered.
        a.findViewById<View>(R.id.btn_remove_pin).performClick()
        enterPin("1234")
        assertTrue(pm.isPinSet)
        enterPin("5678")
        assertFalse(pm.isPinSet)
        assertEquals("Parental controls are OFF", a.text(R.id.txt_status))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_set_pin).visibility)
    }

    @Test
    fun parentalEnableAsksForPinFirstAndLockOptionsAreStored() {
        val pm = ParentalManager.get(ctx)
        val a = Robolectric.buildActivity(ParentalSettingsActivity::class.java).setup().get()
        val enable = a.findViewById<Switch>(R.id.switch_enabled)
        // With no PIN stored, turning the switch on is undone and the set-PIN dialog opens; after
        // two matching entries, the switch is checked.
        enable.performClick()
        assertFalse(enable.isChecked)
        assertFalse(pm.isEnabled())
        assertEquals("Set New PIN", pinTitle())
        enterPin("4321"); enterPin("4321")
        assertTrue(enable.isChecked)
        // Turning the switch off hides the option block; turning it back on needs no PIN now that
        // one exists.
        enable.performClick()
        assertFalse(pm.isEnabled())
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_options).visibility)
        enable.performClick()
        assertTrue(pm.isEnabled())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_options).visibility)

        a.findViewById<Switch>(R.id.switch_lock_start).performClick()
        a.findViewById<Switch>(R.id.switch_lock_settings).performClick()
        // Spinner position 3 is expected to map to 60 minutes. idle(100) lets the spinner's posted
        // selection callback run before the asserts.
        a.findViewById<Spinner>(R.id.spinner_auto_lock).setSelection(3)
        idle(100)
        assertFalse(pm.shouldLockOnStart())
        assertFalse(pm.shouldLockSettings())
        assertEquals(60, pm.getAutoLockMinutes())

        // After the singletons are reset, a fresh screen and a fresh ParentalManager still show
        // the stored options, so they outlive the in-memory instances.
        TestSupport.resetSingletons()
        val again = Robolectric.buildActivity(ParentalSettingsActivity::class.java).setup().get()
        idle(100)
        assertFalse(again.findViewById<Switch>(R.id.switch_lock_start).isChecked)
        assertEquals(3, again.findViewById<Spinner>(R.id.spinner_auto_lock).selectedItemPosition)
        assertEquals(60, ParentalManager.get(ctx).getAutoLockMinutes())
    }

    @Test
    fun homeSettingsMenuAsksForPinWhenLocked() {
        // With a PIN set but settings lock off, the settings button opens the menu AlertDialog
        // directly.
        val pm = ParentalManager.get(ctx).apply { setPin("1357"); setLockOnStart(false); setLockSettings(false) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.nav_settings).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        ShadowDialog.getLatestDialog().dismiss()
        // With settings lock on, the PIN dialog comes first and a wrong PIN keeps it open. Item 2
        // of the menu then opens ParentalSettingsActivity.
        pm.setLockSettings(true)
        home.findViewById<View>(R.id.nav_settings).performClick()
        assertEquals("Enter PIN", pinTitle())
        enterPin("0000")
        assertTrue(pinDialog().isShowing)
        enterPin("1357")
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(menu.isShowing)
        shadowOf(menu).clickOnItem(2)
        assertEquals(ParentalSettingsActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun blockedCategoriesChosenInParentalSettingsAreLeftOutWhileLocked() {
        // The PIN is set and locked before the screen opens; one checkbox is built for each live
        // category the server returns.
        liveServer("Late Night", "News", "Adult Club")
        val pm = ParentalManager.get(ctx).apply { setPin("1234"); lock() }
        val a = Robolectric.buildActivity(ParentalSettingsActivity::class.java).setup().get()
        val boxes = a.findViewById<LinearLayout>(R.id.layout_blocked_categories)
        TestSupport.waitFor { boxes.childCount == 3 }
        (0 until 3).map { boxes.getChildAt(it) as CheckBox }.first { it.text == "News" }.performClick()
        // The blocked set holds the lowercased name, "news".
        assertEquals(setOf("news"), pm.getBlockedCategories())

        val cats = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        val grid = cats.rv(R.id.recycler_categories)
        TestSupport.waitFor { grid.adapter != null }
        // While locked, News and also Adult Club are left out, although only News was checked;
        // "All" stays first.
        assertEquals(listOf("All", "Late Night"), grid.names(R.id.txt_category_name))

        // After unlocking, pressing the live button reloads, and all four names appear sorted
        // after "All".
        assertTrue(pm.unlock("1234"))
        cats.findViewById<View>(R.id.btn_live).performClick()
        TestSupport.waitFor { grid.adapter!!.itemCount == 4 }
        assertEquals(listOf("All", "Adult Club", "Late Night", "News"), grid.names(R.id.txt_category_name))
    }

    @Test
    fun myCategoriesTogglesSearchShowHideResetAndCount() {
        liveServer("Sports", "News", "Movies HD", vod = listOf("Comedy", "Action"))
        // The section extra selects VOD, and the active section button is shown at full alpha.
        val a = Robolectric.buildActivity(CategoryPreferencesActivity::class.java,
            Intent(ctx, CategoryPreferencesActivity::class.java).putExtra("section", "vod")).setup().get()
        val list = a.rv(R.id.recycler_toggles)
        TestSupport.waitFor { list.adapter != null }
        // Reads the visibility switch of each laid-out row in order.
        fun switches() = list.laidOut().let { (0 until it.childCount).map { i -> it.getChildAt(i).findViewById<Switch>(R.id.switch_visible).isChecked } }
        assertEquals(1f, a.findViewById<View>(R.id.btn_section_vod).alpha)
        assertEquals(listOf("Action", "Comedy"), list.names(R.id.txt_category_name))
        assertEquals(listOf(true, true), switches())
        assertEquals("All visible", a.text(R.id.txt_count_status))

        // Clicking a row flips its switch. The count text names the section, "Movies" for vod and
        // "Live TV" for live.
        list.row(1).performClick()
        assertEquals(listOf(true, false), switches())
        assertEquals("1 hidden in Movies", a.text(R.id.txt_count_status))
        // The hidden VOD category also disappears from CategoriesActivity in vod mode; clicking
        // the row again un-hides it and empties the stored set.
        val cats = Robolectric.buildActivity(CategoriesActivity::class.java,
            Intent(ctx, CategoriesActivity::class.java).putExtra("mode", "vod")).setup().get()
        TestSupport.waitFor { cats.rv(R.id.recycler_categories).adapter != null }
        assertEquals(listOf("All", "Action"), cats.rv(R.id.recycler_categories).names(R.id.txt_category_name))
        list.row(1).performClick()
        assertEquals("All visible", a.text(R.id.txt_count_status))
        assertTrue(HiddenCategoriesManager.get(ctx).getHidden("vod").isEmpty())

        a.findViewById<View>(R.id.btn_section_live).performClick()
        TestSupport.waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Movies HD", "News", "Sports"), list.names(R.id.txt_category_name))
        // The search is trimmed and case-insensitive, so " SPO " matches Sports; clearing it
        // restores all three rows.
        a.findViewById<EditText>(R.id.edit_search).setText(" SPO ")
        assertEquals(listOf("Sports"), list.names(R.id.txt_category_name))
        a.findViewById<EditText>(R.id.edit_search).setText("")

        // Hide all and reset each need a confirmation, while show all acts at once. One row hidden
        // after show all gives "1 hidden in Live TV", and reset returns every switch to visible.
        a.findViewById<View>(R.id.btn_hide_all).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(false, false, false), switches())
        assertEquals("3 hidden in Live TV", a.text(R.id.txt_count_status))
        a.findViewById<View>(R.id.btn_show_all).performClick()
        assertEquals(listOf(true, true, true), switches())
        assertEquals("All visible", a.text(R.id.txt_count_status))
        list.row(0).performClick()
        assertEquals("1 hidden in Live TV", a.text(R.id.txt_count_status))
        a.findViewById<View>(R.id.btn_reset).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(true, true, true), switches())
        assertEquals("All visible", a.text(R.id.txt_count_status))
    }
}
