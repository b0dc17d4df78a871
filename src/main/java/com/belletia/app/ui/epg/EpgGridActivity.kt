/*
 * Shows a full-screen program guide for live channels. onCreate wires the views, sets the header
 * to today's date in the device locale, and starts loadEpg. loadEpg fetches streams and short EPG
 * listings off the main thread, stores them in channels and epgData, and passes both to the grid
 * view. Tapping a channel in the grid opens the player for it.
 */
package com.belletia.app.ui.epg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.engine.UnifiedChannel
import com.belletia.app.models.EpgListing
import com.belletia.app.ui.player.PlayerActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpgGridActivity : AppCompatActivity() {
    private lateinit var engine: SmartEngine
    private lateinit var epgView: EpgGridView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageButton
    private lateinit var txtDate: TextView
    /**
     * Replaced as a whole on each load and read by the per-channel EPG loop inside loadEpg.
     */
    private var channels = emptyList<UnifiedChannel>()
    /**
     * Maps a channel's normalizedName to its listings.
     */
    private var epgData = emptyMap<String, List<EpgListing>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg_grid)
        engine = SmartEngine.get(this)
        epgView = findViewById(R.id.epg_grid_view)
        progressBar = findViewById(R.id.progress_bar)
        btnBack = findViewById(R.id.btn_back)
        txtDate = findViewById(R.id.txt_date)

        btnBack.setOnClickListener { finish() }
        txtDate.text = SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(Date())

        // The player gets the channel's primary URL, name and primary stream id as string-keyed
        // extras.
        epgView.setOnChannelClick { channel ->
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("stream_url", channel.primaryUrl)
            intent.putExtra("stream_name", channel.name)
            intent.putExtra("stream_id", channel.primaryStreamId)
            startActivity(intent)
        }
        loadEpg()
    }

    private fun loadEpg() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Caps the grid at 100 rows, while the EPG loop below covers only the first 50 of
                // them. With 100 channels, rows 51 to 100 show with no listings.
                channels = withContext(Dispatchers.IO) { engine.getAllLiveStreams().take(100) }

                val epgMap = mutableMapOf<String, List<EpgListing>>()
                withContext(Dispatchers.IO) {
                    // Failures for a single channel are skipped so the rest of the guide still loads
                    channels.take(50).forEach { ch ->
                        try {
                            val epg = engine.getShortEpg(ch.primaryStreamId, ch.primaryServerId)
                            if (epg != null && epg.listings.isNotEmpty()) {
                                // Keyed by normalizedName, as stream ids of different servers can
                                // be the same; channels with no listings get no entry.
                                epgMap[ch.normalizedName] = epg.listings
                            }
                        } catch (_: Exception) {}
                    }
                }
                // Assigned only after every per-channel fetch has finished, so the grid never sees
                // a half-filled map.
                epgData = epgMap
                // Runs back on the main thread, because lifecycleScope.launch starts there and
                // withContext returns to it.
                epgView.setData(channels, epgData)
            } catch (e: Exception) {
                // Errors from fetching the stream list end up here. The grid then keeps whatever
                // data it had before.
                Toast.makeText(this@EpgGridActivity, "Error loading guide: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Hidden in finally, so the spinner stops after both success and failure.
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive, fullscreen flags are set again each time the window regains focus.
        if (hasFocus) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }
}
