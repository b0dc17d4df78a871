/*
 * Shows either the saved favorites or the recent watch history from the app database in one list,
 * with two tab buttons to switch between them. loadTab is the single path for every refresh: it
 * records the tab, restyles the header, queries the DAO on the calling thread, maps rows to
 * FavHistItem and installs a new FavHistAdapter. The adapter's callbacks either play an item or
 * remove it and reload the same tab. onResume reloads currentTab so changes made in other screens
 * appear on return.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.db.AppDatabase
import com.belletia.app.ui.player.PlayerActivity

class FavoritesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtTitle: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var btnFavs: Button
    private lateinit var btnHistory: Button
    private lateinit var btnClearHistory: ImageButton
    private lateinit var btnBack: ImageButton
    /**
     * Either "favorites" or "history"; loadTab treats any other value as the history tab in its
     * else branch.
     */
    private var currentTab = "favorites"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        recyclerView = findViewById(R.id.recycler_items)
        progressBar = findViewById(R.id.progress_bar)
        txtTitle = findViewById(R.id.txt_title)
        txtEmpty = findViewById(R.id.txt_empty)
        btnFavs = findViewById(R.id.btn_favs)
        btnHistory = findViewById(R.id.btn_history)
        btnClearHistory = findViewById(R.id.btn_clear_history)
        btnBack = findViewById(R.id.btn_back)

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }
        btnFavs.setOnClickListener { loadTab("favorites") }
        btnHistory.setOnClickListener { loadTab("history") }
        btnClearHistory.setOnClickListener { confirmClearHistory() }

        // onResume runs after onCreate, so on first launch the favorites list is queried a second
        // time there.
        loadTab("favorites")
    }

    override fun onResume() {
        super.onResume()
        // Re-querying here picks up favorites or history added while another activity was in
        // front.
        loadTab(currentTab)
    }

    fun loadTab(tab: String) {
        currentTab = tab
        // The selected tab is drawn at full opacity and the other at half, so exactly one looks
        // active for the two known tab values.
        btnFavs.alpha = if (tab == "favorites") 1f else 0.5f
        btnHistory.alpha = if (tab == "history") 1f else 0.5f
        // Clearing applies only to history, so the button is removed from layout on the favorites
        // tab.
        btnClearHistory.visibility = if (tab == "history") View.VISIBLE else View.GONE
        txtTitle.text = if (tab == "favorites") "Favorites" else "Watch History"

        val db = AppDatabase.get(this)
        val dao = db.iptvDao()

        if (tab == "favorites") {
            val favs = dao.getAllFavorites()
            if (favs.isEmpty()) {
                txtEmpty.text = "No favorites yet.\nLong-press a channel to add it."
                txtEmpty.visibility = View.VISIBLE
                // Dropping the adapter keeps rows from the previously shown tab from lingering
                // under the empty message.
                recyclerView.adapter = null
            } else {
                txtEmpty.visibility = View.GONE
                val items = favs.map {
                    FavHistItem(it.streamId, it.name, it.streamIcon, it.type, it.streamUrl, it.containerExtension, it.seriesId)
                }
                // The boolean tells the adapter it is showing favorites (true) rather than history
                // (false); the second lambda handles removal.
                recyclerView.adapter = FavHistAdapter(items, true,
                    { item -> playItem(item) },
                    { item ->
                        dao.removeFavoriteById(item.streamId)
                        // Removal re-runs the whole query and replaces the adapter rather than
                        // updating the existing list in place.
                        loadTab("favorites")
                        Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        } else {
            // A limit of 50 is passed, so older history rows are never listed here.
            val history = dao.getRecentHistory(50)
            if (history.isEmpty()) {
                txtEmpty.text = "No watch history yet.\nStart watching to build your history."
                txtEmpty.visibility = View.VISIBLE
                recyclerView.adapter = null
            } else {
                txtEmpty.visibility = View.GONE
                val items = history.map {
                    FavHistItem(it.streamId, it.name, it.streamIcon, it.type, it.streamUrl, it.containerExtension, it.seriesId)
                }
                recyclerView.adapter = FavHistAdapter(items, false,
                    { item -> playItem(item) },
                    { item ->
                        dao.removeHistoryById(item.streamId)
                        loadTab("history")
                    }
                )
            }
        }
    }

    private fun playItem(item: FavHistItem) {
        // A series row with an empty seriesId falls through to the player branch and is played by
        // its streamUrl.
        if (item.type == "series" && item.seriesId.isNotEmpty()) {
            val intent = Intent(this, EpisodesActivity::class.java)
            intent.putExtra("series_id", item.seriesId)
            intent.putExtra("series_name", item.name)
            startActivity(intent)
        } else {
            // These extra keys must match what PlayerActivity reads.
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("stream_url", item.streamUrl)
            intent.putExtra("stream_name", item.name)
            intent.putExtra("stream_id", item.streamId)
            startActivity(intent)
        }
    }

    private fun confirmClearHistory() {
        // Nothing is deleted unless the positive button is pressed; the null Cancel listener just
        // dismisses the dialog.
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle("Clear History")
            .setMessage("Are you sure you want to clear your watch history?")
            .setPositiveButton("Clear") { _, _ ->
                val db = AppDatabase.get(this)
                db.iptvDao().clearHistory()
                // Reloading after the clear swaps the list for the empty-history message.
                loadTab("history")
                Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
