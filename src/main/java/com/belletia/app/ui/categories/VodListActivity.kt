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
import com.belletia.app.models.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodListActivity : AppCompatActivity() {

    // SmartEngine — merged VOD from ALL servers
    lateinit var engine: SmartEngine

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        engine = SmartEngine.get(this)

        recyclerView = findViewById(R.id.recycler_channels)
        progressBar  = findViewById(R.id.progress_bar)
        txtTitle     = findViewById(R.id.txt_title)

        // "all" is the fallback when no category is passed, and loadVod treats it as a request for
        // every category.
        val categoryId   = intent.getStringExtra("category_id")   ?: "all"
        val categoryName = intent.getStringExtra("category_name") ?: "Movies"

        txtTitle.text = categoryName
        recyclerView.layoutManager = GridLayoutManager(this, 5)

        loadVod(categoryId)
    }

    // ======================================================================
    // loadVod() — merged VOD from ALL servers
    // engine.getServers() se loop karo, har server se fetch karo
    // Dedup by name — agar ek server ka "Avengers" aur doosra bhi
    // ek hi hai toh sirf ek dikhega
    // ======================================================================
    private fun loadVod(categoryId: String) {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // Har server se VOD fetch karo, phir merge karo
                val allVod = mutableListOf<Pair<VodStream, IPTVClient>>()
                var lastError: Exception? = null

                // Servers are fetched one after another on the IO dispatcher, so allVod is never
                // written from two threads at once.
                withContext(Dispatchers.IO) {
                    engine.getServers().forEach { server ->
                        try {
                            val client = IPTVClient(server.toServerConfig())
                            val serverVod = if (categoryId == "all")
                                client.xcGetVodStreams()
                            else
                                client.xcGetVodStreams(categoryId)

                            serverVod.forEach { vod ->
                                allVod.add(Pair(vod, client))
                            }
                        } catch (e: Exception) {
                            // Ek server fail → baaki lagao
                            lastError = e
                        }
                    }
                }
                // With no movie from any server, the last error is shown.
                if (allVod.isEmpty()) lastError?.let { throw it }

                // Dedup by name — same Avengers dono servers pe ho toh ek hi dikhao
                val deduped = allVod.distinctBy { it.first.name.lowercase().trim() }
                // Only the first stream for each lowercased, trimmed name is kept, so the server
                // listed earlier in getServers() wins. Stream ids are per server, so its paired
                // client gives the URL of a stream without a direct source.
                val list = deduped.map { (vod, client) -> vod.copy(directSource = vod.directSource
                    .ifEmpty { client.xcGetVodStreamUrl(vod.streamId, vod.containerExtension) }) }

                // This runs back on the main dispatcher of lifecycleScope, so touching the view
                // here is allowed.
                recyclerView.adapter = VodAdapter(list) { vod ->
                    val intent = Intent(this@VodListActivity, VodDetailActivity::class.java).apply {
                        putExtra("stream_id", vod.streamId)
                        putExtra("stream_name", vod.name)
                        putExtra("stream_icon", vod.streamIcon)
                        putExtra("stream_url", vod.directSource)
                        putExtra("container_ext", vod.containerExtension)
                    }
                    startActivity(intent)
                }

            } catch (e: Exception) {
                Toast.makeText(this@VodListActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // The spinner is hidden on both success and failure.
                progressBar.visibility = View.GONE
            }
        }
    }
}
