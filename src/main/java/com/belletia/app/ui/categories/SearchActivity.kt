/*
 * Searches live channels, movies and series gathered from every configured server. onCreate binds
 * the views, starts a background load of all three catalogues and installs a debounced text
 * watcher; a voice query, whether from the launch intent or from onActivityResult, is written into
 * the search field and so takes the same watcher path. The load fills the shared lists, sets
 * isLoaded and then reruns the search for whatever text is already typed, because performSearch
 * shows nothing until the data is ready. Tapping a result opens the player or an episodes screen,
 * chosen by the result's type tag.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.api.IPTVClient
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Series
import com.belletia.app.models.VodStream
import com.belletia.app.utils.VoiceSearch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    lateinit var engine: SmartEngine
    /**
     * Written once by loadAllContent inside its IO block and read by performSearch afterwards;
     * they stay empty if loading fails.
     */
    var allLive: List<com.belletia.app.engine.UnifiedChannel> = emptyList()
    var allVod: List<VodStream> = emptyList()
    var allSeries: List<Series> = emptyList()

    private lateinit var edtSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtNoResults: TextView
    private lateinit var btnBack: ImageButton
    /**
     * Holds the pending debounced search so that each new edit can cancel it before scheduling
     * another.
     */
    private var searchJob: Job? = null
    /**
     * Becomes true only after the load finishes without an outer exception; while false, every
     * search clears the results.
     */
    private var isLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        engine = SmartEngine.get(this)
        edtSearch = findViewById(R.id.edt_search)
        recyclerView = findViewById(R.id.recycler_results)
        progressBar = findViewById(R.id.progress_bar)
        txtNoResults = findViewById(R.id.txt_no_results)
        btnBack = findViewById(R.id.btn_back)

        recyclerView.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }

        // The load runs asynchronously, so text set just below is searched only after the load
        // reruns performSearch at its end.
        loadAllContent()
        setupSearch()
        // Handle voice search launch
        VoiceSearch.getSearchQuery(intent)?.let { edtSearch.setText(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-null recognised query is put into the field, which fires the text watcher and its
        // 300 ms debounce.
        VoiceSearch.handleResult(requestCode, resultCode, data)?.let { edtSearch.setText(it) }
    }

    private fun loadAllContent() {
        progressBar.visibility = View.VISIBLE

        // lifecycleScope cancels this load if the activity is destroyed.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Live channels from all servers
                    allLive = try { engine.getAllLiveStreams() } catch(e: Exception) { emptyList() }

                    // VOD + Series from all servers
                    val vod = mutableListOf<VodStream>()
                    val series = mutableListOf<Series>()
                    // An exception from getServers itself is not caught here and falls to the
                    // outer catch, which leaves isLoaded false.
                    for (server in engine.getServers()) {
                        // A failing server only drops its own movies or series; the remaining
                        // servers still contribute. Stream ids are per server, so a movie without
                        // a direct source gets its own server's URL here.
                        try {
                            val client = IPTVClient(server.toServerConfig())
                            vod.addAll(client.xcGetVodStreams().map { it.copy(directSource = it.directSource
                                .ifEmpty { client.xcGetVodStreamUrl(it.streamId, it.containerExtension) }) })
                        } catch(e: Exception) {}
                        try { series.addAll(IPTVClient(server.toServerConfig()).xcGetSeries()) } catch(e: Exception) {}
                    }
                    // distinctBy keeps the first item for each lowercased, trimmed name, so
                    // earlier servers win; for example "Matrix" and " matrix" collapse into the
                    // first one seen, which keeps its own server's URL.
                    allVod = vod.distinctBy { it.name.lowercase().trim() }
                    allSeries = series.distinctBy { it.name.lowercase().trim() }
                }
                // Setting the flag before searching lets text typed during the load produce
                // results at once.
                isLoaded = true
                performSearch(edtSearch.text.toString())
            } catch(e: Exception) {
                Toast.makeText(this@SearchActivity, "Error loading content", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, error or cancellation, so the spinner never stays visible.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun setupSearch() {
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancelling the previous job makes rapid typing produce only one search, for the
                // final text.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // With typing "abc" within 300 ms, only the job started for "abc" survives its
                    // delay and searches.
                    kotlinx.coroutines.delay(300) // debounce
                    performSearch(s?.toString() ?: "")
                }
            }
        })
    }

    fun performSearch(query: String) {
        // Queries shorter than two characters, such as "a", clear the list and hide the message
        // instead of matching almost everything.
        if (query.length < 2 || !isLoaded) {
            recyclerView.adapter = null
            txtNoResults.visibility = View.GONE
            return
        }

        // Matching is a case-insensitive substring test on the untrimmed query; each type keeps at
        // most its first 20 matches, so there are at most 60 results, ordered live, then movies,
        // then series.
        val q = query.lowercase()
        val results = mutableListOf<SearchResult>()

        // Search Live channels
        allLive.filter { it.name.lowercase().contains(q) }
            .take(20)
            .forEach { ch ->
                results.add(SearchResult(
                    name = ch.name,
                    type = "LIVE",
                    icon = ch.icon,
                    data = ch
                ))
            }

        // Search VOD
        allVod.filter { it.name.lowercase().contains(q) }
            .take(20)
            .forEach { v ->
                results.add(SearchResult(
                    name = v.name,
                    type = "MOVIE",
                    icon = v.streamIcon,
                    data = v
                ))
            }

        // Search Series
        allSeries.filter { it.name.lowercase().contains(q) }
            .take(20)
            .forEach { s ->
                results.add(SearchResult(
                    name = s.name,
                    type = "SERIES",
                    icon = s.cover,
                    data = s
                ))
            }

        // The no-results message appears only for a valid query on loaded data; the early return
        // above hides it.
        if (results.isEmpty()) {
            txtNoResults.visibility = View.VISIBLE
            txtNoResults.text = "No results for \"$query\""
            recyclerView.adapter = null
        } else {
            txtNoResults.visibility = View.GONE
            // A new adapter replaces the old one on every search rather than updating it.
            recyclerView.adapter = SearchResultAdapter(results) { result ->
                onResultClicked(result)
            }
        }
    }

    private fun onResultClicked(result: SearchResult) {
        // The tags match those set in performSearch, and each cast relies on the data stored with
        // that tag.
        when (result.type) {
            "LIVE" -> {
                val ch = result.data as com.belletia.app.engine.UnifiedChannel
                startActivity(Intent(this, com.belletia.app.ui.player.PlayerActivity::class.java).apply {
                    putExtra("stream_url", ch.primaryUrl)
                    putExtra("stream_name", ch.name)
                    putExtra("stream_id", ch.primaryStreamId)
                })
            }
            "MOVIE" -> {
                val v = result.data as VodStream
                // Loaded movies carry their server's URL. Otherwise servers are tried in order and
                // the first URL call that does not throw is used; if every server throws, url
                // stays empty and nothing opens.
                val url = v.directSource.ifEmpty {
                    var u = ""
                    for (server in engine.getServers()) {
                        // A URL is only used once a call returns without throwing; break stops at
                        // the first such server.
                        try { u = IPTVClient(server.toServerConfig()).xcGetVodStreamUrl(v.streamId, v.containerExtension); break } catch(e: Exception) {}
                    }
                    u
                }
                // An empty URL leaves the tap with no effect and shows no message.
                if (url.isNotEmpty()) {
                    startActivity(Intent(this, com.belletia.app.ui.player.PlayerActivity::class.java).apply {
                        putExtra("stream_url", url)
                        putExtra("stream_name", v.name)
                    })
                }
            }
            "SERIES" -> {
                val s = result.data as Series
                // The episodes screen receives only the series id and name, not the server it came
                // from.
                startActivity(Intent(this, EpisodesActivity::class.java).apply {
                    putExtra("series_id", s.seriesId)
                    putExtra("series_name", s.name)
                })
            }
        }
    }
}
