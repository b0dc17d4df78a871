/*
 * Loads one series' episodes off the main thread through SmartEngine, sorts the seasons, fills the
 * season spinner and lists the chosen season's episodes. The seasons field is the shared state:
 * loadSeasons fills it once, then the spinner listener and showSeason read it by position, so
 * spinner positions and list indexes must stay aligned. Tapping an episode asks the engine for a
 * stream URL built from the episode id and container extension. It then opens PlayerActivity with
 * that URL, a "series - episode" title and the episode id.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.databinding.ItemEpisodeBinding
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Episode
import com.belletia.app.ui.player.PlayerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Seasons of one series (series_id, series_name) in a spinner and the chosen season's episodes;
 * an episode plays through the first Xtream Codes server.
 */
class EpisodesActivity : AppCompatActivity() {

    private lateinit var engine: SmartEngine
    private lateinit var txtTitle: TextView
    private lateinit var spinnerSeason: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageButton

    private var seriesName = ""
    /**
     * Each pair is a season key with its episodes, in spinner order; it stays empty until
     * loadSeasons finishes, so an earlier selection finds nothing to show.
     */
    private var seasons = emptyList<Pair<String, List<Episode>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episodes)
        engine = SmartEngine.get(this)

        txtTitle      = findViewById(R.id.txt_title)
        spinnerSeason = findViewById(R.id.spinner_season)
        recyclerView  = findViewById(R.id.recycler_episodes)
        progressBar   = findViewById(R.id.progress_bar)
        btnBack       = findViewById(R.id.btn_back)

        val seriesId = intent.getStringExtra("series_id") ?: ""
        seriesName   = intent.getStringExtra("series_name") ?: ""
        txtTitle.text = seriesName
        recyclerView.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }

        // Each spinner pick rebuilds the episode list from the seasons field by position.
        spinnerSeason.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showSeason(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        loadSeasons(seriesId)
    }

    private fun loadSeasons(seriesId: String) {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher and the rest of the coroutine resumes on
            // the main thread; a null result becomes an empty map through orEmpty, so it ends in
            // the "No episodes found" toast.
            val info = withContext(Dispatchers.IO) { engine.getSeriesInfo(seriesId) }
            progressBar.visibility = View.GONE
            // Seasons are keyed "1", "2", ...; numeric keys sort by number, others after them.
            seasons = info?.episodes.orEmpty().toList()
                .sortedWith(compareBy({ it.first.toIntOrNull() ?: Int.MAX_VALUE }, { it.first }))
            // After sorting, keys "10", "2" and "x" stand as "2", "10", "x", because numbers
            // compare first and non-numeric keys get Int.MAX_VALUE; with no keys at all the
            // spinner is never given an adapter.
            if (seasons.isEmpty()) {
                Toast.makeText(this@EpisodesActivity, "No episodes found", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Labels are mapped one to one from the sorted seasons, so a spinner position is also
            // an index into seasons.
            spinnerSeason.adapter = ArrayAdapter(this@EpisodesActivity,
                android.R.layout.simple_spinner_dropdown_item, seasons.map { "Season ${it.first}" })
            // Shows the first season at once instead of waiting for a selection callback.
            showSeason(0)
        }
    }

    private fun showSeason(position: Int) {
        // An out-of-range position, such as one reported before seasons are loaded, leaves the
        // list as it is.
        val episodes = seasons.getOrNull(position)?.second ?: return
        // A new adapter is made for each season, since EpisodeAdapter's list is fixed for its
        // lifetime.
        recyclerView.adapter = EpisodeAdapter(episodes) { playEpisode(it) }
    }

    private fun playEpisode(episode: Episode) {
        // A null URL stops here with a toast and no player is started.
        val url = engine.getSeriesStreamUrl(episode.id, episode.containerExtension)
        if (url == null) {
            Toast.makeText(this, "Could not load stream", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("stream_url", url)
            // The player's title joins series and episode names, e.g. "Show - Pilot".
            putExtra("stream_name", "$seriesName - ${episode.title}")
            putExtra("stream_id", episode.id)
        })
    }

    /**
     * Binds a fixed episode list to item_episode rows and reports row taps through onClick.
     */
    private class EpisodeAdapter(
        private val episodes: List<Episode>,
        private val onClick: (Episode) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes[position]
            /**
             * An episode number of "3" shows as E3; the duration line stays blank when info is
             * missing.
             */
            holder.binding.txtEpisodeNum.text = "E${episode.episodeNum}"
            holder.binding.txtEpisodeTitle.text = episode.title
            holder.binding.txtEpisodeDuration.text = episode.info?.duration ?: ""
            holder.itemView.setOnClickListener { onClick(episode) }
            /**
             * Rows take focus so a D-pad can reach and click them as well as touch.
             */
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = true
        }

        override fun getItemCount() = episodes.size
    }
}
