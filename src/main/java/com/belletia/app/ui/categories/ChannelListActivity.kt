/*
 * Shows the channels of the category named in the launching intent. The channels are loaded
 * through SmartEngine in a lifecycle coroutine, and each UnifiedChannel becomes a LiveStream for
 * ChannelAdapter. When a row is tapped, PlayerActivity is started with parallel lists covering
 * every loaded channel, plus the index of the tapped one. allChannels is the state the two steps
 * share: loadChannels fills it, and playChannel reads it. The adapter is set only after
 * allChannels has been filled, so no tap can come before the list is loaded.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.engine.UnifiedChannel
import com.belletia.app.models.LiveStream
import com.belletia.app.ui.player.PlayerActivity

import kotlinx.coroutines.launch

class ChannelListActivity : AppCompatActivity() {

    private lateinit var engine: SmartEngine
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtTitle: TextView
    /**
     * Its order matches both the adapter's rows and the lists given to the player, so an index
     * means the same channel in all three.
     */
    private var allChannels: List<UnifiedChannel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        engine      = SmartEngine.get(this)
        recyclerView = findViewById(R.id.recycler_channels)
        progressBar  = findViewById(R.id.progress_bar)
        txtTitle     = findViewById(R.id.txt_title)

        // Without the extra, the title reads "Live TV", and that same text is also passed to the
        // engine as the category filter.
        val categoryName = intent.getStringExtra("category_name") ?: "Live TV"
        txtTitle.text = categoryName

        recyclerView.layoutManager = LinearLayoutManager(this)
        loadChannels(categoryName)
    }

    private fun loadChannels(categoryName: String) {
        progressBar.visibility = View.VISIBLE
        // lifecycleScope cancels this load when the activity is destroyed, so results do not reach
        // views that are gone.
        lifecycleScope.launch {
            try {
                // "All" loads channels without a category filter
                allChannels = engine.getAllLiveStreams(
                    if (categoryName == "All") null else categoryName
                )

                // Only each channel's primary stream id, URL and server reach the rows, and the
                // fields are renamed to the names LiveStream uses.
                val streams = allChannels.map { ch ->
                    LiveStream(
                        name      = ch.name,
                        streamId  = ch.primaryStreamId,
                        streamIcon = ch.icon,
                        epgChannelId = ch.epgId,
                        categoryId = ch.categoryId,
                        directSource = ch.primaryUrl
                    )
                }

                // The adapter is created only when loading succeeds, so after an error the list
                // stays empty.
                recyclerView.adapter = ChannelAdapter(streams) { stream ->
                    playChannel(stream)
                }

            } catch (e: Exception) {
                Toast.makeText(this@ChannelListActivity,
                    "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success and on error alike, so the progress bar never stays visible
                // after a load.
                progressBar.visibility = View.GONE
            }
        }
    }

    fun playChannel(stream: LiveStream) {
        // All four lists grow in the same loop, so position i in each one describes the same
        // channel.
        val urls        = ArrayList<String>()
        val names       = ArrayList<String>()
        val ids         = ArrayList<String>()
        val serverIds   = ArrayList<String>()
        var clickedIndex = 0

        // Pass every loaded channel and remember the index of the clicked one
        allChannels.forEachIndexed { i, ch ->
            urls.add(ch.primaryUrl)
            names.add(ch.name)
            ids.add(ch.primaryStreamId)
            serverIds.add(ch.primaryServerId)
            // Matched by primary stream id and URL, as ids from different servers can be equal; if
            // none matches, playback starts at index 0.
            if (ch.primaryStreamId == stream.streamId && ch.primaryUrl == stream.directSource) clickedIndex = i
        }

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putStringArrayListExtra("stream_urls",  urls)
            putStringArrayListExtra("stream_names", names)
            putStringArrayListExtra("stream_ids",   ids)
            putStringArrayListExtra("server_ids",   serverIds)
            // If the third loaded channel was tapped, clickedIndex is 2, and the player starts
            // there.
            putExtra("current_index", clickedIndex)
            putExtra("use_failover",  true)  // Enable failover mode
        }
        startActivity(intent)
    }
}
