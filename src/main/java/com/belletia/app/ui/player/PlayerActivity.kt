/*
 * Plays a list of live streams full screen and lets a remote control or touch switch between them.
 * The intent supplies parallel lists of URLs, names, stream ids and server ids. The shared
 * currentIndex selects one entry from all four lists. The playChannel method is the single path
 * for every switch: it either adopts a player that PrebufferEngine already prepared or builds a
 * new ExoPlayer. That player's listener reports load times, then on error tries a backup server
 * and then a timed reconnect. Overlay hiding, number entry and reconnects are delayed runnables on
 * one main-thread handler, which onDestroy clears. initViews must run before the first playChannel
 * because it fills the lateinit views and engines.
 */
package com.belletia.app.ui.player

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.HistoryEntity
import com.belletia.app.engine.AutoOptimizer
import com.belletia.app.engine.ChannelHealthTracker
import com.belletia.app.engine.LinkGuard
import com.belletia.app.engine.PrebufferEngine
import com.belletia.app.engine.SmartEngine
import com.belletia.app.engine.StreamQualityMonitor
import com.belletia.app.engine.TimeShiftBuffer
import com.belletia.app.utils.RecentChannels
import com.belletia.app.utils.RecordingService
import com.belletia.app.utils.SleepTimer

import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    /**
     * The one active player, shown in playerView. Every channel switch releases it before another
     * takes its place, and onDestroy releases it for good.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtChannelName: TextView
    private lateinit var txtChannelNum: TextView
    private lateinit var txtError: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var overlayLayout: View
    private lateinit var zapOverlay: LinearLayout
    private lateinit var txtZapChannel: TextView
    private lateinit var txtZapNum: TextView
    private lateinit var epgOverlay: LinearLayout
    private lateinit var txtEpgNow: TextView
    private lateinit var txtEpgNext: TextView
    private lateinit var epgProgressBar: ProgressBar
    private lateinit var channelListOverlay: FrameLayout
    private lateinit var recyclerChannelList: RecyclerView

    private lateinit var prebuffer: PrebufferEngine
    private lateinit var qualityMonitor: StreamQualityMonitor
    private lateinit var healthTracker: ChannelHealthTracker

    /**
     * These four lists run in parallel by position. streamIds and serverIds may be shorter or
     * empty, so every read of them checks the index first and falls back to an empty string.
     */
    private var streamUrls = ArrayList<String>()
    private var streamNames = ArrayList<String>()
    private var streamIds = ArrayList<String>()
    private var serverIds = ArrayList<String>()
    private var currentIndex = 0
    /**
     * Counts consecutive backup-server switches for the current failure run. It goes back to 0
     * when a stream reaches READY or when no further switch is allowed.
     */
    private var failoverAttempt = 0
    private val maxFailoverAttempts = 3
    /**
     * Backup servers are sought only when the intent sets this flag. SmartEngine success and
     * failure reports depend on it too.
     */
    private var useFailover = false
    private var isOverlayVisible = true
    /**
     * Overlay hiding, zap hiding, number-entry timeouts, reconnects and failover replays are all
     * posted here, on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideOverlayRunnable = Runnable { hideOverlay() }
    private val hideZapRunnable = Runnable { hideZapOverlay() }
    /**
     * Digits typed on the remote collect here until clearNumberRunnable turns them into a channel
     * number.
     */
    private var numberBuffer = ""
    private var isChannelListVisible = false
    /**
     * Sets the reconnect back-off: attempt n waits n × 2000 ms, so five attempts wait 2, 4, 6, 8
     * and 10 seconds.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5
    /**
     * Set at the start of each playChannel call. Both the prebuffered and the freshly built path
     * subtract it to get the load time they report.
     */
    private var channelLoadStartTime = 0L
    private val reconnectRunnable = Runnable { reconnectCurrentStream() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_v2)

        // Missing extras become empty lists, so the index checks further down never meet null.
        streamUrls = intent.getStringArrayListExtra("stream_urls") ?: arrayListOf()
        streamNames = intent.getStringArrayListExtra("stream_names") ?: arrayListOf()
        streamIds = intent.getStringArrayListExtra("stream_ids") ?: arrayListOf()
        serverIds = intent.getStringArrayListExtra("server_ids") ?: arrayListOf()
        // currentIndex is not range-checked here. If it is out of range, playChannel returns at
        // once and nothing plays.
        currentIndex = intent.getIntExtra("current_index", 0)
        useFailover = intent.getBooleanExtra("use_failover", false)

        // This branch handles a single stream passed as plain string extras instead of lists.
        if (streamUrls.isEmpty()) {
            val url = intent.getStringExtra("stream_url") ?: ""
            val name = intent.getStringExtra("stream_name") ?: ""
            val id = intent.getStringExtra("stream_id") ?: ""
            if (url.isEmpty()) { finish(); return }
            // Without a stream id the list stays empty, so history and position fall back to the URL.
            streamUrls.add(url); streamNames.add(name); if (id.isNotEmpty()) streamIds.add(id); currentIndex = 0
        }

        // Views and engines must exist before playChannel touches them.
        initViews()
        playChannel(currentIndex)
    }

    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.progress_bar)
        txtChannelName = findViewById(R.id.txt_channel_name)
        txtChannelNum = findViewById(R.id.txt_channel_num)
        txtError = findViewById(R.id.txt_error)
        btnBack = findViewById(R.id.btn_back)
        overlayLayout = findViewById(R.id.overlay_layout)
        zapOverlay = findViewById(R.id.zap_overlay)
        txtZapChannel = findViewById(R.id.txt_zap_channel)
        txtZapNum = findViewById(R.id.txt_zap_num)
        epgOverlay = findViewById(R.id.epg_overlay)
        txtEpgNow = findViewById(R.id.txt_epg_now)
        txtEpgNext = findViewById(R.id.txt_epg_next)
        epgProgressBar = findViewById(R.id.epg_progress)
        channelListOverlay = findViewById(R.id.channel_list_overlay)
        recyclerChannelList = findViewById(R.id.recycler_channel_list)
        // The overlay list is a plain vertical list that scrolls to the playing channel when
        // shown.
        recyclerChannelList.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }
        // A tap on the video behaves like the OK key and toggles the overlays.
        playerView.setOnClickListener { toggleOverlay() }

        prebuffer = PrebufferEngine.get(this)
        // Prebuffered players are keyed by list index, so those of an earlier player screen's list
        // must not be taken for this one.
        prebuffer.releaseAll()
        // A new quality monitor is made for each screen, while the prebuffer engine and health
        // tracker come from shared get() instances.
        qualityMonitor = StreamQualityMonitor(this)
        healthTracker = ChannelHealthTracker.get(this)

        setupChannelList()
        scheduleHideOverlay()
    }

    private fun setupChannelList() {
        // The adapter receives the names list and the starting index. Picking the channel that is
        // already playing only closes the list and does not restart the stream.
        recyclerChannelList.adapter = PlayerChannelAdapter(streamNames, currentIndex) { index ->
            hideChannelList()
            if (index != currentIndex) playChannel(index)
        }
    }

    /**
     * Every channel switch, reconnect and failover replay passes through here. It updates the
     * labels, records history and then attaches a player for the entry at this index.
     */
    private fun playChannel(index: Int) {
        // Out-of-range indices are ignored, which also covers an empty list.
        if (index < 0 || index >= streamUrls.size) return

        // Record channel transition for prediction
        if (currentIndex != index) {
            prebuffer.recordTransition(currentIndex, index)
            // Each channel gets its own reconnect attempts.
            reconnectAttempts = 0
        }

        currentIndex = index
        val url = streamUrls[index]
        // A missing name becomes a 1-based label, so index 2 shows "Channel 3".
        val name = if (index in streamNames.indices) streamNames[index] else "Channel ${index + 1}"
        txtChannelName.text = name
        // Shows the position as 1-based over the total, for example "3/10".
        txtChannelNum.text = "${index + 1}/${streamUrls.size}"
        showZapOverlay(name, index + 1)
        (recyclerChannelList.adapter as? PlayerChannelAdapter)?.updateSelection(index)
        progressBar.visibility = View.VISIBLE
        txtError.visibility = View.GONE
        epgOverlay.visibility = View.GONE
        // Starts the load-time clock used by both the prebuffered and the freshly built path.
        channelLoadStartTime = System.currentTimeMillis()

        // Record in recent channels & watch history
        recordHistory(index)
        // The recent-channels entry stores the name, URL, stream id and server id, each with an
        // empty fallback.
        val servId = if (index in serverIds.indices) serverIds[index] else ""
        RecentChannels.get(this).addChannel(name, url, if (index in streamIds.indices) streamIds[index] else "", servId)

        // Stop previous quality monitor
        qualityMonitor.stopMonitoring()

        // Check if prebuffered player exists
        val prebuffered = prebuffer.getPrebufferedPlayer(index)
        if (prebuffered != null) {
            // The old player is released before the prebuffered one takes its place, so only one
            // stays attached.
            player?.release()
            player = prebuffered
            playerView.player = prebuffered
            // Volume and playWhenReady are both set here, so the adopted player plays at full
            // volume from this point.
            prebuffered.volume = 1f
            prebuffered.playWhenReady = true
            progressBar.visibility = View.GONE
            healthTracker.recordSuccess(name, System.currentTimeMillis() - channelLoadStartTime)
            qualityMonitor.startMonitoring(prebuffered)
            // Prebuffer neighbors
            prebuffer.prebufferAround(index, streamUrls, streamNames)
            loadEpg()
            return
        }

        // The previous player is released before a new one is built, because each player holds its
        // own decoders and network loads.
        player?.release()
        // The buffer size comes from AutoOptimizer and is turned into a load control by
        // TimeShiftBuffer.
        val optimalBuffer = AutoOptimizer.get(this).getOptimalBufferMs()
        val loadControl = TimeShiftBuffer.buildLoadControl(optimalBuffer)
        val newPlayer = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
        playerView.player = newPlayer

        // Connect and read time out after 10 and 20 seconds. Redirects that change between http
        // and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true).setUserAgent("TvCentral/1.0")
        val dataFactory = DefaultDataSource.Factory(this, httpFactory)
        // Any URL containing ".m3u8" or "/live/" (case ignored) is played as HLS; all others are
        // played progressively. For example, a ".ts" file under a "/live/" path still goes to the
        // HLS factory.
        val mediaSource: MediaSource = if (url.contains(".m3u8", true) || url.contains("/live/", true)) {
            HlsMediaSource.Factory(dataFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        } else {
            ProgressiveMediaSource.Factory(dataFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        }

        // The source is set and playWhenReady is on before prepare, so playback starts as soon as
        // enough is buffered.
        newPlayer.setMediaSource(mediaSource)
        newPlayer.playWhenReady = true
        newPlayer.prepare()

        // The listener captures this call's index, name and url. Events from this player are
        // therefore reported against the channel it was built for.
        newPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
                    // READY ends any failure run, so both retry counters go back to 0.
                    Player.STATE_READY -> {
                        progressBar.visibility = View.GONE
                        reconnectAttempts = 0
                        failoverAttempt = 0
                        val loadTime = System.currentTimeMillis() - channelLoadStartTime
                        healthTracker.recordSuccess(name, loadTime)
                        LinkGuard.get(this@PlayerActivity).reportSuccess(url, loadTime)
                        // Provider speed is recorded against the server id of the index this
                        // player was built for, or an empty id if there is none.
                        AutoOptimizer.get(this@PlayerActivity).recordProviderSpeed(
                            if (index in serverIds.indices) serverIds[index] else "", loadTime)

                        // Start quality monitoring
                        qualityMonitor.startMonitoring(newPlayer)
                        // The callback is set again on each READY and shows the quality badge
                        // after the position. It runs on the UI thread because the monitor may
                        // call it from elsewhere.
                        qualityMonitor.onQualityChanged = { quality, bitrate ->
                            runOnUiThread {
                                txtChannelNum.text = "${index + 1}/${streamUrls.size}  ${StreamQualityMonitor.getQualityBadge(quality)}"
                            }
                        }

                        // Start prebuffering neighbors
                        prebuffer.prebufferAround(index, streamUrls, streamNames)

                        // SmartEngine hears about successes only when failover is on and the entry
                        // has a server id.
                        if (useFailover) {
                            val serverId = if (currentIndex in serverIds.indices) serverIds[currentIndex] else ""
                            if (serverId.isNotEmpty()) SmartEngine.get(this@PlayerActivity).reportSuccess(name, serverId)
                        }
                        loadEpg()
                    }
                    Player.STATE_ENDED -> progressBar.visibility = View.GONE
                }
            }
            // Each error is first reported to the health tracker and LinkGuard. Then a backup
            // server is tried, and only if none is scheduled does a timed reconnect follow.
            override fun onPlayerError(error: PlaybackException) {
                progressBar.visibility = View.GONE
                healthTracker.recordFailure(name)
                LinkGuard.get(this@PlayerActivity).reportFailure(url)

                if (useFailover) {
                    val serverId = if (currentIndex in serverIds.indices) serverIds[currentIndex] else ""
                    if (serverId.isNotEmpty()) SmartEngine.get(this@PlayerActivity).reportFailure(name, serverId)
                    // When a backup switch is scheduled, the reconnect path is skipped for this
                    // error.
                    if (tryFailover(name)) return
                }
                if (reconnectAttempts < maxReconnectAttempts) {
                    reconnectAttempts++; txtError.visibility = View.VISIBLE
                    txtError.text = "Reconnecting... (attempt $reconnectAttempts/$maxReconnectAttempts)"
                    // Any earlier pending reconnect is not removed here. Attempt 1 waits 2000 ms
                    // and attempt 5 waits 10000 ms.
                    handler.postDelayed(reconnectRunnable, reconnectAttempts * 2000L)
                } else { txtError.visibility = View.VISIBLE; txtError.text = "Stream unavailable. Press OK to retry." }
            }
        })
        // The new player becomes current only after its listener is attached.
        player = newPlayer
    }

    /**
     * Returns true only when a switch to another server has been scheduled. The caller then skips
     * its own reconnect.
     */
    private fun tryFailover(channelName: String): Boolean {
        if (!useFailover) return false
        val engine = SmartEngine.get(this)
        // getFailoverUrls supplies candidates for this channel name. Each has a server id, server
        // name, stream URL and stream id.
        val backups = engine.getFailoverUrls(channelName)
        // The failure was just reported, so the healthiest source of another server comes first.
        // With maxFailoverAttempts = 3, at most two switches happen before the counter resets to 0.
        failoverAttempt++
        val current = if (currentIndex in serverIds.indices) serverIds[currentIndex] else ""
        // The first candidate on a different server is taken. If the current entry has no server
        // id, any candidate qualifies.
        val next = backups.firstOrNull { it.serverId != current }
        if (next != null && failoverAttempt < maxFailoverAttempts) {
            txtError.visibility = View.VISIBLE
            txtError.text = "Switching to ${next.serverName}..."
            // The list entry is overwritten, so this replay and any later replay of this slot use
            // the backup URL, server and stream id.
            streamUrls[currentIndex] = next.streamUrl
            if (currentIndex in serverIds.indices) serverIds[currentIndex] = next.serverId
            if (currentIndex in streamIds.indices) streamIds[currentIndex] = next.streamId
            // After half a second the message is hidden and the same slot is replayed with the
            // backup details.
            handler.postDelayed({ txtError.visibility = View.GONE; playChannel(currentIndex) }, 500)
            return true
        }
        // Resetting the counter lets a later failure run start its switches afresh.
        failoverAttempt = 0; return false
    }

    /**
     * Runs from the delayed reconnect. Because the index is unchanged, playChannel does not reset
     * reconnectAttempts, so the count keeps rising until a READY state.
     */
    private fun reconnectCurrentStream() {
        val url = if (currentIndex in streamUrls.indices) streamUrls[currentIndex] else ""
        if (url.isEmpty()) return
        txtError.visibility = View.VISIBLE
        txtError.text = "Reconnecting... ($reconnectAttempts/$maxReconnectAttempts)"
        playChannel(currentIndex)
    }

    /**
     * A program guide is shown only for entries with a stream id. The request runs in
     * lifecycleScope, so it is cancelled with the activity and its results are applied on the main
     * thread.
     */
    private fun loadEpg() {
        val streamId = if (currentIndex in streamIds.indices) streamIds[currentIndex] else ""
        val serverId = if (currentIndex in serverIds.indices) serverIds[currentIndex] else ""
        if (streamId.isEmpty()) { epgOverlay.visibility = View.GONE; return }
        val engine = SmartEngine.get(this)
        lifecycleScope.launch {
            try {
                val epg = engine.getShortEpg(streamId, serverId)
                // A null result and an empty list are treated the same and hide the guide.
                val listings = epg?.listings ?: emptyList()
                if (listings.isNotEmpty()) {
                    epgOverlay.visibility = View.VISIBLE
                    txtEpgNow.text = "NOW: ${listings[0].title}"
                    if (listings.size > 1) { txtEpgNext.text = "NEXT: ${listings[1].title}"; txtEpgNext.visibility = View.VISIBLE }
                    else txtEpgNext.visibility = View.GONE
                    // Guide timestamps are compared in seconds. For example, start 1000, end 4600
                    // and now 2800 give 1800 × 100 / 3600 = 50 percent.
                    val now = System.currentTimeMillis() / 1000
                    val start = listings[0].startTimestamp; val end = listings[0].stopTimestamp
                    // The bar is shown only when the listing has a positive start before its end.
                    // The value is clamped to 0..100 for times outside the slot.
                    if (end > start && start > 0) {
                        epgProgressBar.progress = (((now - start) * 100 / (end - start)).toInt()).coerceIn(0, 100)
                        epgProgressBar.visibility = View.VISIBLE
                    } else epgProgressBar.visibility = View.GONE
                } else epgOverlay.visibility = View.GONE
            } catch (_: Exception) { epgOverlay.visibility = View.GONE }
        }
    }

    /**
     * Zapping wraps around: past the last channel goes to index 0, and before index 0 goes to the
     * last.
     */
    private fun zapNext() { playChannel(if (currentIndex + 1 >= streamUrls.size) 0 else currentIndex + 1) }
    private fun zapPrev() { playChannel(if (currentIndex - 1 < 0) streamUrls.size - 1 else currentIndex - 1) }

    /**
     * An open channel list takes priority and is closed first; otherwise the overlay flips between
     * shown and hidden.
     */
    private fun toggleOverlay() {
        if (isChannelListVisible) hideChannelList()
        else if (isOverlayVisible) hideOverlay() else showOverlay()
    }
    /**
     * Showing the overlay always restarts its 5-second auto-hide.
     */
    private fun showOverlay() { overlayLayout.visibility = View.VISIBLE; isOverlayVisible = true; scheduleHideOverlay() }
    private fun hideOverlay() { overlayLayout.visibility = View.GONE; isOverlayVisible = false; handler.removeCallbacks(hideOverlayRunnable) }

    /**
     * A toast appears only when TimeShiftBuffer reports how far behind live the player is.
     */
    private fun updateBehindLiveIndicator() {
        val p = player ?: return
        val behindMs = TimeShiftBuffer.getBehindLiveMs(p)
        if (behindMs != null) {
            // Show behind-live time if available
            val formatted = TimeShiftBuffer.formatBehindLive(behindMs)
            Toast.makeText(this, formatted, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Removing before posting keeps at most one pending hide, timed from the last call.
     */
    private fun scheduleHideOverlay() { handler.removeCallbacks(hideOverlayRunnable); handler.postDelayed(hideOverlayRunnable, 5000) }

    /**
     * The zap banner fades in over 200 ms and hides 3 seconds after the latest zap, because each
     * zap reposts the hide.
     */
    private fun showZapOverlay(name: String, num: Int) {
        txtZapChannel.text = name; txtZapNum.text = "CH $num"
        zapOverlay.visibility = View.VISIBLE
        zapOverlay.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 200 })
        handler.removeCallbacks(hideZapRunnable); handler.postDelayed(hideZapRunnable, 3000)
    }
    private fun hideZapOverlay() {
        zapOverlay.startAnimation(AlphaAnimation(1f, 0f).apply { duration = 300 })
        zapOverlay.visibility = View.GONE
    }
    /**
     * While the list is open the overlay's auto-hide is cancelled. The list scrolls so the playing
     * channel is in view.
     */
    private fun showChannelList() {
        channelListOverlay.visibility = View.VISIBLE; isChannelListVisible = true
        handler.removeCallbacks(hideOverlayRunnable); recyclerChannelList.scrollToPosition(currentIndex)
    }
    private fun hideChannelList() { channelListOverlay.visibility = View.GONE; isChannelListVisible = false }

    /**
     * Runs 1.5 s after the last digit and turns the collected digits into a channel number.
     */
    private val clearNumberRunnable = Runnable {
        // The buffer is cleared before the number is checked. Numbers are 1-based: "1" then "2"
        // within 1.5 s gives 12, which plays index 11. Numbers out of range are dropped and their
        // overlay hidden.
        val num = numberBuffer.toIntOrNull(); numberBuffer = ""
        if (num != null && num in 1..streamUrls.size) playChannel(num - 1) else hideZapOverlay()
    }

    /**
     * Each digit restarts the 1.5-second wait, so digits typed in quick succession join into one
     * number.
     */
    private fun handleNumberInput(digit: Int) {
        handler.removeCallbacks(clearNumberRunnable)
        numberBuffer += digit
        txtZapChannel.text = "CH: $numberBuffer"; txtZapNum.text = ""
        zapOverlay.visibility = View.VISIBLE
        handler.postDelayed(clearNumberRunnable, 1500)
    }

    /**
     * Returning true consumes the key. Up and down return false while the channel list is open, so
     * the list can move its own focus.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { toggleOverlay(); true }
            KeyEvent.KEYCODE_DPAD_UP -> { if (!isChannelListVisible) { zapPrev(); true } else false }
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (!isChannelListVisible) { zapNext(); true } else false }
            KeyEvent.KEYCODE_CHANNEL_UP -> { zapPrev(); true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { zapNext(); true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { player?.let { if (it.isPlaying) it.pause() else it.play() }; true }
            // The stop key jumps back to the live edge instead of stopping playback.
            KeyEvent.KEYCODE_MEDIA_STOP -> { player?.let { TimeShiftBuffer.goToLive(it); updateBehindLiveIndicator() }; true }
            // Right and left seek by 10 through TimeShiftBuffer, then show the behind-live toast
            // and the overlay.
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (!isChannelListVisible) { player?.let { TimeShiftBuffer.seekForward(it, 10) }; updateBehindLiveIndicator(); showOverlay() }; true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (!isChannelListVisible) { player?.let { TimeShiftBuffer.seekBackward(it, 10) }; updateBehindLiveIndicator(); showOverlay() }; true }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> { showPlayerMenu(); true }
            // Back closes the channel list first, and only a second press leaves the screen.
            KeyEvent.KEYCODE_BACK -> { if (isChannelListVisible) hideChannelList() else finish(); true }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { handleNumberInput(keyCode - KeyEvent.KEYCODE_0); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The position is saved before pausing, while the player still holds it. In picture-in-picture
     * the window stays visible, so playback goes on until the activity stops.
     */
    override fun onPause() {
        super.onPause(); saveCurrentPosition()
        // Before API 24 there is no picture-in-picture check, so playback always pauses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode) player?.pause()
    }
    /**
     * Once the window is fully hidden, including when a picture-in-picture window is closed,
     * playback pauses.
     */
    override fun onStop() { super.onStop(); player?.pause() }
    /**
     * Coming back to the foreground resumes whatever player is current.
     */
    override fun onResume() { super.onResume(); player?.play() }
    override fun onDestroy() {
        // The position is saved before the player is released below, while it can still report
        // one.
        saveCurrentPosition()
        // Without a URL onCreate closes before initViews, so there is nothing else to tear down.
        if (::qualityMonitor.isInitialized) { qualityMonitor.destroy(); prebuffer.releaseAll() }
        // A sleep timer started here holds this screen, so it ends with it.
        SleepTimer.release(this)
        // Clearing the handler drops pending reconnects, hides and failover replays, so none of
        // them can run after the player is released.
        super.onDestroy(); handler.removeCallbacksAndMessages(null); player?.release(); player = null
    }

    /**
     * Database errors are swallowed, so a failed history write never stops a channel from
     * starting.
     */
    private fun recordHistory(index: Int) {
        try {
            val dao = AppDatabase.get(this).iptvDao()
            // The stream id is preferred, and the URL stands in when there is none.
            // saveCurrentPosition uses the same rule, so both reach the same history row.
            val id = if (index in streamIds.indices) streamIds[index] else if (index in streamUrls.indices) streamUrls[index] else ""
            val name = if (index in streamNames.indices) streamNames[index] else ""
            val url = if (index in streamUrls.indices) streamUrls[index] else ""
            if (id.isEmpty()) return
            // An existing entry only gets a new timestamp, so repeat visits do not add rows.
            if (dao.hasHistory(id)) dao.updateHistoryTimestamp(id)
            else dao.addHistory(HistoryEntity(id, name, url, type = "live"))
        } catch (_: Exception) {}
    }

    /**
     * Called from onPause and onDestroy. A position of zero or less is not stored, so a stream
     * that never started does not overwrite a saved position.
     */
    private fun saveCurrentPosition() {
        try {
            val p = player ?: return; val pos = p.currentPosition
            val id = if (currentIndex in streamIds.indices) streamIds[currentIndex] else if (currentIndex in streamUrls.indices) streamUrls[currentIndex] else ""
            if (id.isEmpty() || pos <= 0) return
            AppDatabase.get(this).iptvDao().updateHistoryPosition(id, pos)
        } catch (_: Exception) {}
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are applied again every time the window regains focus, for example
        // after a menu dialog closes.
        if (hasFocus) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Menu labels are rebuilt on each opening, so the recording and sleep-timer entries show their
     * state at that moment.
     */
    private fun showPlayerMenu() {
        val isRec = RecordingService.isRecording()
        val recText = if (isRec) "⏹ Stop Recording" else "⏺ Record"
        val options = arrayOf(
            "Channel List", "Recent Channels", recText,
            "Audio Track", "Subtitles", "Picture-in-Picture",
            if (SleepTimer.isRunning) "\uD83D\uDCA4 Sleep Timer (${SleepTimer.remainingMinutes} min left)" else "\uD83D\uDCA4 Sleep Timer",
            "Stream Info", "Channel Health"
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(if (currentIndex in streamNames.indices) streamNames[currentIndex] else "Player")
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> showChannelList()
                1 -> showRecentChannels()
                2 -> toggleRecording()
                3 -> selectAudioTrack()
                4 -> selectSubtitleTrack()
                5 -> enterPiP()
                6 -> SleepTimer.showPicker(this)
                7 -> showStreamInfo()
                8 -> showHealthDashboard()
            }
        }
        builder.show()
    }

    private fun showRecentChannels() {
        val channels = RecentChannels.get(this).getRecent()
        if (channels.isEmpty()) {
            Toast.makeText(this, "No recent channels", Toast.LENGTH_SHORT).show()
            return
        }
        val names = channels.map { it.name }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Recent Channels")
            .setItems(names) { _, i ->
                val ch = channels[i]
                // Play from the current list if the channel is in it
                val idx = streamNames.indexOf(ch.name)
                if (idx >= 0) playChannel(idx)
                else {
                    // Create single-item list and play
                    val urls = arrayListOf(ch.url)
                    val nms = arrayListOf(ch.name)
                    val ids = arrayListOf(ch.streamId)
                    // A channel not in this list opens in a new player screen with a one-item
                    // list. No server ids or failover flag are passed, so that screen plays
                    // without failover.
                    val intent = Intent(this, PlayerActivity::class.java)
                    intent.putStringArrayListExtra("stream_urls", urls)
                    intent.putStringArrayListExtra("stream_names", nms)
                    intent.putStringArrayListExtra("stream_ids", ids)
                    intent.putExtra("current_index", 0)
                    startActivity(intent)
                }
            }.show()
    }

    /**
     * Stops a running recording or starts one for the current URL. With no URL, nothing happens.
     */
    private fun toggleRecording() {
        if (RecordingService.isRecording()) {
            RecordingService.stopRecording(this)
            Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show()
        } else {
            val url = if (currentIndex in streamUrls.indices) streamUrls[currentIndex] else ""
            val name = if (currentIndex in streamNames.indices) streamNames[currentIndex] else "Unknown"
            if (url.isNotEmpty()) {
                RecordingService.startRecording(this, url, name)
                Toast.makeText(this, "Recording started: $name", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showStreamInfo() {
        val name = if (currentIndex in streamNames.indices) streamNames[currentIndex] else "Unknown"
        // Health is looked up by channel name, the same key the listener uses when it reports
        // success and failure.
        val health = healthTracker.getHealth(name)
        val quality = qualityMonitor.getQualityReport()
        val optimizer = AutoOptimizer.get(this)
        val linkGuard = LinkGuard.get(this)

        val info = buildString {
            appendLine(name)
            appendLine()
            appendLine(quality)
            appendLine()
            appendLine("Channel Health: ${health.statusEmoji} ${health.healthPercent}%")
            appendLine("Total plays: ${health.attempts}")
            if (health.averageLoadTimeMs > 0) appendLine("Avg load time: ${health.averageLoadTimeMs}ms")
            appendLine()
            appendLine("--- Optimizer ---")
            appendLine(optimizer.getStatusReport())
            appendLine("Link cache: ${linkGuard.getStats()}")
        }

        AlertDialog.Builder(this)
            .setTitle("Stream Info")
            .setMessage(info)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Shows the health tracker's summary text in a plain dialog.
     */
    private fun showHealthDashboard() {
        val summary = healthTracker.getDashboardSummary()
        AlertDialog.Builder(this)
            .setTitle("Channel Health")
            .setMessage(summary)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Lists every audio format in every audio group. Formats without a language get a numbered
     * label.
     */
    private fun selectAudioTrack() {
        val p = player ?: return
        val tracks = mutableListOf<String>()
        val trackIndices = mutableListOf<Int>()
        for (i in 0 until p.currentTracks.groups.size) {
            val group = p.currentTracks.groups[i]
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (j in 0 until group.length) {
                    val fmt = group.getTrackFormat(j)
                    val lang = fmt.language ?: "Track ${trackIndices.size + 1}"
                    tracks.add(lang.uppercase())
                    trackIndices.add(i)
                }
            }
        }
        if (tracks.isEmpty()) { Toast.makeText(this, "No audio tracks available", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle("Audio Track")
            .setItems(tracks.toTypedArray()) { _, which ->
                try {
                    // The choice is applied as a preferred language taken from the lowercased
                    // label, not as a fixed track, so the player picks among tracks that match it.
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setPreferredAudioLanguage(tracks[which].lowercase()).build()
                } catch (_: Exception) {}
            }.show()
    }

    /**
     * Entry 0 is always "Off". trackLanguages starts with a matching empty entry, so the same
     * index addresses both lists.
     */
    private fun selectSubtitleTrack() {
        val p = player ?: return
        val tracks = mutableListOf("Off")
        val trackLanguages = mutableListOf("")
        for (i in 0 until p.currentTracks.groups.size) {
            val group = p.currentTracks.groups[i]
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (j in 0 until group.length) {
                    val fmt = group.getTrackFormat(j)
                    val lang = fmt.language ?: "Subtitle ${tracks.size}"
                    tracks.add(lang.uppercase())
                    trackLanguages.add(fmt.language ?: "")
                }
            }
        }
        // A size of one means only the "Off" entry exists.
        if (tracks.size <= 1) { Toast.makeText(this, "No subtitles available", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle("Subtitles")
            .setItems(tracks.toTypedArray()) { _, which ->
                try {
                    // "Off" disables the text track type. Any other choice enables it again and
                    // prefers that track's language.
                    if (which == 0) {
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    } else {
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextLanguage(trackLanguages[which]).build()
                    }
                } catch (_: Exception) {}
            }.show()
    }

    /**
     * Requires API 26 or higher and a device that declares picture-in-picture support.
     */
    private fun supportsPiP(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
               packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    fun enterPiP() {
        if (!supportsPiP()) return
        // The inner version check keeps the API 26 builder call guarded where it is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The window is always requested at a 16:9 ratio, whatever the stream's own size.
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving with the home button while something plays moves the screen into
        // picture-in-picture instead of just pausing it.
        if (player?.isPlaying == true && supportsPiP()) {
            enterPiP()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Every overlay and the back button are hidden in the small window, and the overlay
        // auto-hide is cancelled.
        if (isInPictureInPictureMode) {
            overlayLayout.visibility = View.GONE
            channelListOverlay.visibility = View.GONE
            zapOverlay.visibility = View.GONE
            epgOverlay.visibility = View.GONE
            btnBack.visibility = View.GONE
            txtError.visibility = View.GONE
            handler.removeCallbacks(hideOverlayRunnable)
        } else {
            // On return only the back button and the main overlay come back. The zap, guide and
            // error views stay hidden until something shows them again.
            btnBack.visibility = View.VISIBLE
            showOverlay()
        }
    }
}
