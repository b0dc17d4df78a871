/*
 * One list view switches between two modes: a four-column grid of RadioManager genres and a
 * single-column list of one genre's stations. backToGenres is enabled only in station mode, so
 * back there returns to the grid, while back in the grid leaves the activity as usual. Stations
 * are wrapped as LiveStream values so ChannelAdapter can show them. Tapping one hands the player
 * the whole genre as parallel URL, name and id lists together with the tapped station's index.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.models.Category
import com.belletia.app.models.LiveStream
import com.belletia.app.ui.player.PlayerActivity
import com.belletia.app.utils.RadioManager

/**
 * RadioManager's genres; a genre lists its stations, and a station plays in the player with the
 * genre's other stations to zap through. Back from the stations returns to the genres.
 */
class RadioActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var txtTitle: TextView

    /**
     * Registered disabled; showStations turns it on and showGenres turns it off, leaving back to
     * the system while genres are shown.
     */
    private val backToGenres = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showGenres()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        recyclerView = findViewById(R.id.recycler_channels)
        txtTitle     = findViewById(R.id.txt_title)
        // Genres and stations are read synchronously here, so the progress bar is hidden at once.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

        onBackPressedDispatcher.addCallback(this, backToGenres)
        showGenres()
    }

    private fun showGenres() {
        // Disabled first so the next back press while genres are shown closes the activity.
        backToGenres.isEnabled = false
        txtTitle.text = "Radio"
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = CategoryAdapter(RadioManager.getGenres(), { showStations(it) })
    }

    private fun showStations(genre: Category) {
        backToGenres.isEnabled = true
        txtTitle.text = genre.categoryName
        val stations = RadioManager.getStations(genre.categoryId)
        val streams = stations.map {
            // A station's URL serves as both stream id and direct source, and categoryId holds the
            // genre's name rather than its id.
            LiveStream(name = it.name, streamId = it.url, streamIcon = it.logo,
                categoryId = genre.categoryName, directSource = it.url)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ChannelAdapter(streams) { stream ->
            startActivity(Intent(this, PlayerActivity::class.java).apply {
                // The three lists line up by index with streams, so current_index points at the
                // tapped station in each; indexOf uses data-class equality, so two identical
                // stations both resolve to the first.
                putStringArrayListExtra("stream_urls",  ArrayList(stations.map { it.url }))
                putStringArrayListExtra("stream_names", ArrayList(stations.map { it.name }))
                // The URL list doubles as the id list.
                putStringArrayListExtra("stream_ids",   ArrayList(stations.map { it.url }))
                putExtra("current_index", streams.indexOf(stream))
            })
        }
    }
}
