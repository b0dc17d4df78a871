/*
 * Robolectric tests that drive PlayerActivity end to end against mock Xtream servers, using
 * intents, key events and the options menu, then check overlays, history rows, recent channels,
 * recordings, the sleep timer and player position. Every activity opened through start() goes into
 * screens, and every mock server goes into servers, so tearDown can release both. Shared
 * singletons are reset before and after each test. Playback only advances when the main looper's
 * fake clock is moved, so tests wait through settle, which steps that clock under a real-time
 * limit. Paths requested from provider servers are collected in hits to tell when a stream was
 * actually fetched.
 */
package com.belletia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.db.AppDatabase
import com.belletia.app.engine.PrebufferEngine
import com.belletia.app.engine.SmartEngine
import com.belletia.app.engine.StreamQualityMonitor
import com.belletia.app.ui.home.HomeActivity
import com.belletia.app.ui.player.PlayerActivity
import com.belletia.app.utils.RecentChannels
import com.belletia.app.utils.RecordingService
import com.belletia.app.utils.SleepTimer
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Read again on every access, so it always returns the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each mock server created by provider(), shut down in tearDown.
     */
    private val servers = mutableListOf<MockWebServer>()
    /**
     * Each activity controller created by start(), destroyed in tearDown.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Written from the mock server's dispatcher threads and read from the test thread, hence the
     * synchronized wrapper.
     */
    private val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Clears singleton state so no test sees data left by an earlier one; tearDown repeats it.
     */
    @Before fun setUp() = TestSupport.resetSingletons()

    @After fun tearDown() {
        // runCatching because a test may already have paused, stopped or destroyed its controller,
        // and repeating a lifecycle step can throw.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        RecordingService.stopRecording(app)
        SleepTimer.cancel()
        servers.forEach { it.shutdown() }
        TestSupport.resetSingletons()
    }

    /** 15 s of silent 8 kHz mono PCM: a progressive stream with a known duration. */
    private fun wav(): Buffer {
        // 8000 samples per second × 2 bytes × 15 s = 240,000 bytes of zeros, which the player
        // reports as a 15,000 ms duration.
        val data = 8000 * 2 * 15
        // Standard 44-byte RIFF/WAVE header: RIFF size 36 + data, a 16-byte fmt chunk (PCM 1, 1
        // channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits), then the data chunk.
        return Buffer().writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(data).write(ByteArray(data))
    }

    /** Xtream provider; *.wav plays, /live/ paths serve an HLS playlist naming seg.ts, the rest is 404. */
    private fun provider(actions: Map<String, String> = emptyMap()) = TestSupport.xtreamServer(actions) { path ->
        hits += path
        // Returning null for a path hands it to the server's default handling, which the doc
        // comment above describes as 404.
        when {
            path.endsWith(".wav") -> MockResponse().setBody(wav())
            // 400,000 bytes sent 8192 per 100 ms, about 49 chunks or roughly 4.9 s, so a recording
            // stays in progress long enough for the test to stop it mid-stream.
            path.startsWith("/rec/") -> MockResponse().setBody(Buffer().write(ByteArray(400_000))).throttleBody(8192, 100, TimeUnit.MILLISECONDS)
            // The playlist names seg.ts relatively, so a player fetches /live/u/p/seg.ts. That
            // request is excluded here and falls through to null, so it fails after proving the
            // playlist was parsed.
            path.startsWith("/live/") && !path.endsWith("seg.ts") ->
                MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n")
            else -> null
        }
    }.also { servers += it }

    /**
     * The four lists run in parallel, and current_index picks the entry to open. An empty
     * serverIds list is allowed and tests the no-server-id path.
     */
    private fun listIntent(urls: List<String>, names: List<String>, ids: List<String>, serverIds: List<String>,
                           index: Int, failover: Boolean = true) = Intent(app, PlayerActivity::class.java)
        .putStringArrayListExtra("stream_urls", ArrayList(urls)).putStringArrayListExtra("stream_names", ArrayList(names))
        .putStringArrayListExtra("stream_ids", ArrayList(ids)).putStringArrayListExtra("server_ids", ArrayList(serverIds))
        .putExtra("current_index", index).putExtra("use_failover", failover)

    /**
     * Single-stream form. The id may be null, and putExtra then stores a null String.
     */
    private fun oneIntent(url: String, name: String, id: String? = null) = Intent(app, PlayerActivity::class.java)
        .putExtra("stream_url", url).putExtra("stream_name", name).putExtra("stream_id", id)

    /**
     * The controller is added to screens before setup() runs, so tearDown still sees it if
     * creating the activity throws. setup() takes the activity through create, start and resume.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    private fun start(intent: Intent) = start(PlayerActivity::class.java, intent)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Throws if the view has no player attached yet.
     */
    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.player_view).player!!
    private fun Player.uri() = currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Sends only ACTION_DOWN. The activity is expected to act on the press alone.
     */
    private fun key(a: Activity, code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    /**
     * Opens the options menu with the MENU key, clicks the entry at the given position in the
     * newest alert dialog, then runs whatever that click posted.
     */
    private fun menu(a: Activity, item: Int) {
        key(a, KeyEvent.KEYCODE_MENU)
        dialog().clickOnItem(item)
        ShadowLooper.idleMainLooper()
    }

    /** ExoPlayer's playback thread only moves on while the (fake) clock moves: advance it until [done]. */
    private fun settle(stepMs: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "condition not met" }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun startsFromChannelListAsHlsAndRecordsThePlay() {
        val s = provider()
        val urls = (1..3).map { s.url("/live/u/p/$it.ts").toString() }
        val a = start(listIntent(urls, listOf("One", "Two", "Three"), listOf("1", "2", "3"), List(3) { "Main" }, 1))
        assertEquals("Two", a.text(R.id.txt_channel_name))
        assertEquals("2/3", a.text(R.id.txt_channel_num))
        assertEquals("CH 2", a.text(R.id.txt_zap_num))
        assertTrue(a.shown(R.id.zap_overlay) && a.shown(R.id.overlay_layout) && a.shown(R.id.btn_back))
        assertFalse(a.shown(R.id.channel_list_overlay) || a.shown(R.id.epg_overlay) || a.shown(R.id.txt_error))
        // The HLS segment request appears only after the player has loaded and parsed the /live/
        // playlist.
        settle { "/live/u/p/seg.ts" in hits }

        // single() also requires that exactly one history row was written for this play.
        val row = AppDatabase.get(app).iptvDao().getRecentHistory(5).single()
        assertEquals(listOf("2", "Two", urls[1], "live"), listOf(row.streamId, row.name, row.streamUrl, row.type))
        assertEquals(RecentChannels.RecentChannel("Two", urls[1], "2", "Main"), RecentChannels.get(app).getRecent().first())

        // An intent with no stream extras should make the activity finish during create.
        val empty = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).create()
        assertTrue(empty.get().isFinishing)
        empty.destroy()
    }

    @Test
    fun zapsWithKeysNumbersAndTheChannelList() {
        val s = provider()
        val names = (1..12).map { "Ch$it" }
        val a = start(listIntent(names.map { s.url("/none/$it.ts").toString() }, names, names, emptyList(), 0, false))
        val num = { a.text(R.id.txt_channel_num) }
        // From the first entry, UP wraps to the last and DOWN wraps back to the first.
        // CHANNEL_DOWN moves forward and CHANNEL_UP moves back.
        key(a, KeyEvent.KEYCODE_DPAD_UP); assertEquals("12/12", num())
        key(a, KeyEvent.KEYCODE_DPAD_DOWN); assertEquals("1/12", num())
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN); assertEquals("2/12", num())
        key(a, KeyEvent.KEYCODE_CHANNEL_UP); assertEquals("1/12", num())

        // Two digits pressed 1400 ms apart still combine into "11", so the entry window is longer
        // than 1400 ms.
        key(a, KeyEvent.KEYCODE_1)
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        key(a, KeyEvent.KEYCODE_1)
        assertEquals("CH: 11", a.text(R.id.txt_zap_channel))
        // The switch happens between 1400 and 1500 ms after the last digit: still 1/12 at 1400 ms,
        // 11/12 at 1500 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS); assertEquals("1/12", num())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); assertEquals("11/12", num())
        assertEquals("Ch11", a.text(R.id.txt_channel_name))

        // Menu entry 0 opens the channel list overlay.
        menu(a, 0)
        assertTrue(a.shown(R.id.channel_list_overlay))
        val list = a.findViewById<RecyclerView>(R.id.recycler_channel_list)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The first visible row need not be adapter position 0 if the list scrolls to the current
        // channel, so the expected channel comes from its adapter position.
        val row = list.getChildAt(0)
        val pos = list.getChildAdapterPosition(row)
        row.performClick()
        assertFalse(a.shown(R.id.channel_list_overlay))
        assertEquals(names[pos], a.text(R.id.txt_channel_name))
        assertEquals("${pos + 1}/12", num())
    }

    @Test
    fun epgOverlayShowsNowNextAndProgressFromTheChannelsServer() {
        val now = System.currentTimeMillis() / 1000
        val epg = """{"epg_listings":[{"title":"News","start_timestamp":"${now - 1800}","stop_timestamp":"${now + 1800}"},""" +
            """{"title":"Film","start_timestamp":"${now + 1800}","stop_timestamp":"${now + 5400}"}]}"""
        val s = provider(mapOf("get_short_epg" to epg))
        TestSupport.addServer(s)
        val a = start(listIntent(listOf(s.url("/movie/u/p/5.wav").toString()), listOf("News 24"), listOf("5"), listOf("Main"), 0))
        // The overlay appears only once the short EPG reply has been loaded for this channel.
        settle { a.shown(R.id.epg_overlay) }
        assertEquals("NOW: News", a.text(R.id.txt_epg_now))
        assertEquals("NEXT: Film", a.text(R.id.txt_epg_next))
        assertEquals(50.0, a.findViewById<ProgressBar>(R.id.epg_progress).progress.toDouble(), 1.0)
    }

    @Test
    fun playbackErrorReconnectsFiveTimesThenGivesUp() {
        val s = provider()
        val urls = (1..2).map { s.url("/none/$it.ts").toString() }
        val a = start(listIntent(urls, listOf("Dead", "Also dead"), listOf("1", "2"), emptyList(), 0, false))
        // Keeps each distinct error text once, in the order it first appeared.
        val seen = linkedSetOf<String>()
        // 100 ms clock steps, so every retry message is on screen for at least one sample.
        settle(100) { seen += a.text(R.id.txt_error); seen.last().startsWith("Stream unavailable") }
        assertEquals((1..5).map { "Reconnecting... (attempt $it/5)" }, seen.filter { "attempt" in it })
        // Moving to the other channel should restart the retry count at attempt 1.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        settle { a.shown(R.id.txt_error) }
        assertEquals("Reconnecting... (attempt 1/5)", a.text(R.id.txt_error))
    }

    @Test
    fun failoverReportsTheFailureAndPlaysTheNextProvider() {
        // Kept mutable so B's reply can contain B's own URL, which exists only after the server is
        // created.
        val bActions = mutableMapOf<String, String>()
        val a = provider(mapOf("get_live_streams" to """[{"num":1,"name":"Sport HD","stream_id":11}]"""))
        val b = provider(bActions)
        bActions["get_live_streams"] = """[{"num":1,"name":"Sport","stream_id":22,"direct_source":"${b.url("/b/22.wav")}"}]"""
        bActions["get_short_epg"] = """{"epg_listings":[{"title":"B news"}]}"""
        TestSupport.addServer(a, "A")
        TestSupport.addServer(b, "B")
        val engine = SmartEngine.get(app)
        val ch = runBlocking { engine.getAllLiveStreams() }.single()
        val p = start(listIntent(listOf(ch.primaryUrl), listOf(ch.name), listOf(ch.primaryStreamId), listOf(ch.primaryServerId), 0))

        settle { p.shown(R.id.txt_error) }
        assertEquals("Switching to B...", p.text(R.id.txt_error))
        // After A fails, the failover order puts B first.
        assertEquals(listOf("B", "A"), engine.getFailoverUrls("Sport HD").map { it.serverId })
        settle { p.shown(R.id.epg_overlay) }
        assertEquals(b.url("/b/22.wav").toString(), p.player().uri())
        assertEquals("NOW: B news", p.text(R.id.txt_epg_now))
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence. Every EPG request to B must use B's stream id 22, not A's 11.
        val epgAsks = generateSequence { b.takeRequest(0, TimeUnit.SECONDS) }.map { it.path!! }.filter { "get_short_epg" in it }.toList()
        assertTrue(epgAsks.toString(), epgAsks.isNotEmpty() && epgAsks.all { "stream_id=22" in it })
    }

    @Test
    fun failoverWithoutServerIdsSwitchesInsteadOfCrashing() {
        val a = provider(mapOf("get_live_streams" to """[{"num":1,"name":"Sport","stream_id":11}]"""))
        val b = provider(mapOf("get_live_streams" to """[{"num":1,"name":"Sport","stream_id":22}]"""))
        TestSupport.addServer(a, "A")
        TestSupport.addServer(b, "B")
        val ch = runBlocking { SmartEngine.get(app).getAllLiveStreams() }.single()
        val p = start(listIntent(listOf(ch.primaryUrl), listOf(ch.name), listOf(ch.primaryStreamId), emptyList(), 0))
        settle { p.shown(R.id.txt_error) }
        assertEquals("Switching to A...", p.text(R.id.txt_error))
    }

    @Test
    fun qualityOfAVideoTrackWithoutBitrateFollowsItsHeight() {
        val video = Format.Builder().setHeight(1080).build()
        val audio = Format.Builder().setAverageBitrate(128_000).build()
        // A dynamic proxy stands in for ExoPlayer. It answers only the video format, audio format
        // and playback state, and returns null for every other call.
        val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) { "getVideoFormat" -> video; "getAudioFormat" -> audio; "getPlaybackState" -> Player.STATE_READY; else -> null }
        } as ExoPlayer
        val monitor = StreamQualityMonitor(app)
        monitor.startMonitoring(player)
        // Runs the check that the monitor posted to the main looper.
        ShadowLooper.idleMainLooper()
        // The video format has no bitrate, so its 1080 px height alone should give "FHD".
        assertEquals("FHD", monitor.currentQuality)
        monitor.destroy()
    }

    @Test
    fun recentChannelsPlayFromTheListOrOpenANewPlayer() {
        val s = provider()
        val urls = (0..2).map { s.url("/movie/$it.wav").toString() }
        val a = start(listIntent(urls, listOf("Zero", "One", "Two"), listOf("0", "1", "2"), emptyList(), 1, false))
        // Waits until the next entry, index 2, has been buffered ahead. Switching to it should
        // then show no loading spinner.
        settle { PrebufferEngine.get(app).isPrebuffered(2) }
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(urls[2], a.player().uri())
        assertFalse(a.shown(R.id.progress_bar))

        val other = s.url("/movie/9.wav").toString()
        // An entry that is not in the current list, added last, so it heads the recents.
        RecentChannels.get(app).addChannel("Other", other, "9", "")
        menu(a, 1)
        // Menu entry 1 lists recents newest first. "Zero" is absent because it was never played.
        assertEquals(listOf("Other", "Two", "One"), dialog().items.map { it.toString() })
        // "One" is in the current list, so choosing it switches in place to position 2/3.
        dialog().clickOnItem(2)
        assertEquals("2/3", a.text(R.id.txt_channel_num))

        menu(a, 1)
        // Playing "One" reorders the recents, and item 1 is expected to be "Other" here. It is not
        // in the current list, so a new PlayerActivity is started with a one-entry list.
        dialog().clickOnItem(1)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(arrayListOf(other), next.getStringArrayListExtra("stream_urls"))
        assertEquals(arrayListOf("9"), next.getStringArrayListExtra("stream_ids"))
        val b = start(next)
        assertEquals("Other", b.text(R.id.txt_channel_name))
        assertEquals(other, b.player().uri())
    }

    @Test
    fun recordWritesTheStreamUnderRecordingsUntilStopped() {
        val s = provider()
        val a = start(oneIntent(s.url("/rec/1.ts").toString(), "Rec Show"))
        menu(a, 2)
        assertTrue(RecordingService.isRecording())
        assertEquals("Recording started: Rec Show", ShadowToast.getTextOfLatestToast())
        val dir = File(app.filesDir, "recordings")
        // Waits until the recordings directory holds exactly one file with data in it.
        TestSupport.waitFor { dir.listFiles()?.singleOrNull()?.let { it.length() > 0 } == true }

        key(a, KeyEvent.KEYCODE_MENU)
        // While recording, menu entry 2 turns into the stop action.
        assertEquals("⏹ Stop Recording", dialog().items[2].toString())
        dialog().clickOnItem(2)
        assertFalse(RecordingService.isRecording())
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast())
        // The file name is built from the channel name, with the space replaced by an underscore.
        assertTrue(dir.listFiles()!!.single().name.startsWith("Rec_Show_"))
    }

    @Test
    fun menuTrackPickersPipSleepTimerAndDashboards() {
        val s = provider()
        val a = start(oneIntent(s.url("/none/1.ts").toString(), "News 24", "24"))
        menu(a, 3); assertEquals("No audio tracks available", ShadowToast.getTextOfLatestToast())
        menu(a, 4); assertEquals("No subtitles available", ShadowToast.getTextOfLatestToast())
        menu(a, 5); assertFalse(a.isInPictureInPictureMode)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        menu(a, 5); assertTrue(a.isInPictureInPictureMode)
        // Pausing while in picture-in-picture should leave playWhenReady set, so playback
        // continues.
        screens.last().pause(); assertTrue(a.player().playWhenReady); screens.last().resume()

        // Choice 0 of the sleep timer dialog is expected to start a 15-minute timer.
        menu(a, 6); dialog().clickOnItem(0); ShadowLooper.idleMainLooper()
        assertTrue(SleepTimer.isRunning)
        key(a, KeyEvent.KEYCODE_MENU)
        assertEquals("\uD83D\uDCA4 Sleep Timer (15 min left)", dialog().items[6].toString())
        // The first click opens the sleep timer dialog from the menu. The second picks item 6 of
        // that dialog, which cancels the running timer.
        dialog().clickOnItem(6); dialog().clickOnItem(6)
        assertFalse(SleepTimer.isRunning)
        assertEquals("Sleep timer cancelled", ShadowToast.getTextOfLatestToast())

        menu(a, 7)
        assertEquals("Stream Info", dialog().title.toString())
        assertTrue(dialog().message.startsWith("News 24") && "Channel Health:" in dialog().message)
        menu(a, 8)
        assertEquals("Channel Health", dialog().title.toString())
        assertTrue("Channel Health Dashboard" in dialog().message)

        // Starts a timer again to check that destroying the activity cancels it.
        menu(a, 6); dialog().clickOnItem(0); ShadowLooper.idleMainLooper()
        screens.last().pause().stop().destroy()
        assertFalse(SleepTimer.isRunning)
    }

    @Test
    fun timeShiftKeysSeekWithinTheDurationAndStopGoesLive() {
        val s = provider()
        val a = start(oneIntent(s.url("/movie/7.wav").toString(), "Film", "7"))
        val p = a.player()
        settle { p.duration > 0 }
        assertEquals(15_000L, p.duration)
        // Seeking back from the start stays at 0. One RIGHT step moves 10 s forward.
        repeat(2) { key(a, KeyEvent.KEYCODE_DPAD_LEFT) }; assertEquals(0L, p.currentPosition)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals(10_000L, p.currentPosition)
        // A further 10 s step would pass the 15 s end, so the player reports live instead.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals("LIVE", ShadowToast.getTextOfLatestToast())
        key(a, KeyEvent.KEYCODE_DPAD_LEFT); assertEquals("-10s behind", ShadowToast.getTextOfLatestToast())
        // MEDIA_STOP is expected to leave the position at 0.
        key(a, KeyEvent.KEYCODE_MEDIA_STOP); assertEquals(0L, p.currentPosition)
    }

    @Test
    fun pausedPositionIsSavedAndHomeResumesTheStream() {
        val s = provider()
        val url = s.url("/movie/7.wav").toString()
        val a = start(oneIntent(url, "Film", "7"))
        settle { a.player().duration > 0 }
        repeat(2) { key(a, KeyEvent.KEYCODE_DPAD_LEFT) }
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        screens.last().pause()
        assertTrue(AppDatabase.get(app).iptvDao().getLastPosition("7")!! in 10_000L..15_000L)

        // HomeActivity is expected to offer the saved stream in its resume bar once it has loaded.
        val home = start(HomeActivity::class.java, null)
        TestSupport.waitFor { home.shown(R.id.resume_bar) }
        assertEquals("Film", home.text(R.id.txt_resume_title))
        home.findViewById<View>(R.id.resume_bar).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        // The intent from the resume bar should reopen the same URL under the same title.
        val again = start(next)
        assertEquals("Film", again.text(R.id.txt_channel_name))
        settle { again.player().duration > 0 }
        assertEquals(url, again.player().uri())
    }
}
