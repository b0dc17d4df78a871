/*
 * Shows a grid of the series in one category, gathered from every server the engine lists, and
 * opens the episodes screen for a tapped series. onCreate reads the category id and name from the
 * intent, with defaults "all" and "Series", then calls loadSeries. loadSeries fetches from each
 * server off the main thread, merges and deduplicates the results, and then installs the adapter
 * back on the main thread. The progress bar is shown when loading starts and hidden once the
 * coroutine ends, whatever the outcome.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.R
import com.belletia.app.api.IPTVClient
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar:  ProgressBar
    private lateinit var txtTitle:     TextView
    /**
     * Set in onCreate before loadSeries runs, because loadSeries reads it inside the coroutine.
     */
    lateinit var engine: SmartEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)
        engine = SmartEngine.get(this)

        recyclerView = findViewById(R.id.recycler_channels)
        progressBar  = findViewById(R.id.progress_bar)
        txtTitle     = findViewById(R.id.txt_title)

        // The value "all" selects the no-argument xcGetSeries call in loadSeries, and any other id
        // goes to the category overload.
        val categoryId   = intent.getStringExtra("category_id")   ?: "all"
        val categoryName = intent.getStringExtra("category_name") ?: "Series"
        txtTitle.text    = categoryName

        // Five cards per row.
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        loadSeries(categoryId)
    }

    private fun loadSeries(categoryId: String) {
        progressBar.visibility = View.VISIBLE
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a slow fetch
        // does not outlive the screen.
        lifecycleScope.launch {
            try {
                val allSeries = mutableListOf<Series>()
                // Holds only the most recent failure, so an earlier server's error is overwritten
                // by a later one.
                var lastError: Exception? = null
                withContext(Dispatchers.IO) {
                    for (server in engine.getServers()) {
                        // Each server has its own try, so a failing server is skipped and the
                        // others still contribute; only when none gives a series is its error shown.
                        try {
                            val client = IPTVClient(server.toServerConfig())
                            val list   = if (categoryId == "all") client.xcGetSeries()
                                         else client.xcGetSeries(categoryId)
                            allSeries.addAll(list)
                        } catch (e: Exception) { lastError = e }
                    }
                }
                // An error is raised only when the merged list is empty; with no servers, or with
                // servers that all succeed empty, nothing is thrown and an empty grid is shown.
                if (allSeries.isEmpty()) lastError?.let { throw it }
                // Deduplicate by name
                val deduped = allSeries.distinctBy { it.name.lowercase().trim() }
                recyclerView.adapter = SeriesAdapter(deduped) { series ->
                    val intent = Intent(this@SeriesListActivity, EpisodesActivity::class.java)
                    // Only the id and the name are handed on, so the next screen gets nothing else
                    // about the series.
                    intent.putExtra("series_id",   series.seriesId)
                    intent.putExtra("series_name", series.name)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Failures outside the per-server loop reach here, for example from getServers()
                // or adapter setup, and so does the last server's error when none gave a series.
                Toast.makeText(this@SeriesListActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, after an error and on cancellation alike, so the spinner
                // never stays up.
                progressBar.visibility = View.GONE
            }
        }
    }
}
