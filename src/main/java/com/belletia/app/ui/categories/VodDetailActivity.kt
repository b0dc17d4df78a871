/*
 * Shows a detail screen for one video-on-demand item. The id, name, icon, URL and container
 * extension come from the launching intent and are shown at once. Then each server from
 * SmartEngine is asked in turn for fuller metadata, and the first one that answers fills in the
 * labels and images. Play builds a stream URL if none is known yet and hands it to PlayerActivity,
 * and the favorite button adds or removes a database row and relabels itself. Both loadVodInfo and
 * playVod can fill streamUrl, and both playVod and toggleFavorite read it.
 */
package com.belletia.app.ui.categories

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.api.IPTVClient
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.FavoriteEntity
import com.belletia.app.engine.SmartEngine
import com.belletia.app.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodDetailActivity : AppCompatActivity() {

    private lateinit var imgPoster: ImageView
    private lateinit var imgBackdrop: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtYear: TextView
    private lateinit var txtRating: TextView
    private lateinit var txtDuration: TextView
    private lateinit var txtGenre: TextView
    private lateinit var txtDescription: TextView
    private lateinit var txtDirector: TextView
    private lateinit var txtCast: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnFavorite: Button
    private lateinit var btnBack: ImageButton
    private lateinit var progressBar: ProgressBar

    /**
     * These default to empty so the isEmpty checks in the methods below hold even when the intent
     * carries no extras.
     */
    private var streamUrl = ""
    private var streamId = ""
    private var streamName = ""
    private var streamIcon = ""
    private var containerExt = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_detail)

        initViews()

        // A missing extra becomes an empty string, except the container extension, which falls
        // back to "mp4". An empty streamId makes loadVodInfo return without any request.
        streamId = intent.getStringExtra("stream_id") ?: ""
        streamName = intent.getStringExtra("stream_name") ?: ""
        streamIcon = intent.getStringExtra("stream_icon") ?: ""
        streamUrl = intent.getStringExtra("stream_url") ?: ""
        containerExt = intent.getStringExtra("container_ext") ?: "mp4"

        txtTitle.text = streamName

        // The one intent icon fills both images until loadVodInfo replaces them with the server's
        // cover and backdrop.
        if (streamIcon.isNotEmpty()) {
            Glide.with(this).load(streamIcon).into(imgPoster)
            Glide.with(this).load(streamIcon).into(imgBackdrop)
        }

        btnBack.setOnClickListener { finish() }
        btnPlay.setOnClickListener { playVod() }
        btnFavorite.setOnClickListener { toggleFavorite() }

        // The favorite label comes from the database before any network work starts, so it is
        // correct even if every server fails.
        updateFavoriteButton()
        loadVodInfo()
    }

    private fun initViews() {
        imgPoster = findViewById(R.id.img_vod_poster)
        imgBackdrop = findViewById(R.id.img_vod_backdrop)
        txtTitle = findViewById(R.id.txt_vod_title)
        txtYear = findViewById(R.id.txt_vod_year)
        txtRating = findViewById(R.id.txt_vod_rating)
        txtDuration = findViewById(R.id.txt_vod_duration)
        txtGenre = findViewById(R.id.txt_vod_genre)
        txtDescription = findViewById(R.id.txt_vod_description)
        txtDirector = findViewById(R.id.txt_vod_director)
        txtCast = findViewById(R.id.txt_vod_cast)
        btnPlay = findViewById(R.id.btn_play)
        btnFavorite = findViewById(R.id.btn_favorite)
        btnBack = findViewById(R.id.btn_back)
        progressBar = findViewById(R.id.progress_bar)
    }

    /**
     * Servers are tried in getServers order on the IO dispatcher. A server that throws or returns
     * null info is skipped, and the loop stops at the first non-null result.
     */
    private fun loadVodInfo() {
        if (streamId.isEmpty()) return
        progressBar.visibility = View.VISIBLE

        // The progress bar is hidden in finally, so it disappears whether a server answered, all
        // failed, or the coroutine threw.
        lifecycleScope.launch {
            try {
                val engine = SmartEngine.get(this@VodDetailActivity)
                var infoLoaded = false
                withContext(Dispatchers.IO) {
                    for (server in engine.getServers()) {
                        try {
                            val client = IPTVClient(server.toServerConfig())
                            val info = client.xcGetVodInfo(streamId)
                            if (info != null) {
                                // View updates are posted to the UI thread because this block runs
                                // on an IO thread.
                                runOnUiThread {
                                    // Each field is written only when the server's value is
                                    // non-empty, so an intent title survives a blank server name.
                                    // The year keeps the first four characters of the date, for
                                    // example "2019-05-10" becomes "2019".
                                    info.info?.let { vod ->
                                        if (vod.name.isNotEmpty()) txtTitle.text = vod.name
                                        if (vod.releaseDate.isNotEmpty()) txtYear.text = vod.releaseDate.take(4)
                                        if (vod.rating.isNotEmpty()) txtRating.text = "⭐ ${vod.rating}"
                                        if (vod.duration.isNotEmpty()) txtDuration.text = vod.duration
                                        if (vod.genre.isNotEmpty()) txtGenre.text = vod.genre
                                        if (vod.plot.isNotEmpty()) {
                                            txtDescription.text = vod.plot
                                            txtDescription.visibility = View.VISIBLE
                                        }
                                        if (vod.director.isNotEmpty()) {
                                            txtDirector.text = "Director: ${vod.director}"
                                            txtDirector.visibility = View.VISIBLE
                                        }
                                        if (vod.cast.isNotEmpty()) {
                                            txtCast.text = "Cast: ${vod.cast}"
                                            txtCast.visibility = View.VISIBLE
                                        }
                                        if (vod.cover.isNotEmpty()) {
                                            Glide.with(this@VodDetailActivity).load(vod.cover).into(imgPoster)
                                        }
                                        if (vod.backdrop.isNotEmpty()) {
                                            Glide.with(this@VodDetailActivity).load(vod.backdrop).into(imgBackdrop)
                                        }
                                    }
                                }

                                // Also get stream URL if not already set
                                if (streamUrl.isEmpty()) {
                                    // The URL is built only when the intent supplied none, so a
                                    // URL from the intent is never replaced.
                                    streamUrl = client.xcGetVodStreamUrl(streamId, containerExt)
                                }
                                infoLoaded = true
                                break
                            }
                        } catch (_: Exception) { continue }
                    }
                }
            } catch (_: Exception) {}
            finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * If no URL is known but an id is, the URL is built on the calling thread from the first
     * server whose client call does not throw.
     */
    private fun playVod() {
        if (streamUrl.isEmpty() && streamId.isNotEmpty()) {
            // Try to build URL from engine
            val engine = SmartEngine.get(this)
            for (server in engine.getServers()) {
                try {
                    val client = IPTVClient(server.toServerConfig())
                    streamUrl = client.xcGetVodStreamUrl(streamId, containerExt)
                    break
                } catch (_: Exception) {}
            }
        }
        // The toast shows when no URL could be found, for example when both the id and the intent
        // URL were empty.
        if (streamUrl.isNotEmpty()) {
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("stream_url", streamUrl)
            intent.putExtra("stream_name", streamName)
            intent.putExtra("stream_id", streamId)
            startActivity(intent)
        } else {
            Toast.makeText(this, "Could not load stream", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The current state is read from the database and flipped. A new row stores type "vod", the
     * container extension and whatever streamUrl holds at that moment, which may still be empty.
     */
    private fun toggleFavorite() {
        val dao = AppDatabase.get(this).iptvDao()
        val isFav = dao.isFavorite(streamId)
        if (isFav) {
            dao.removeFavoriteById(streamId)
            Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            dao.addFavorite(FavoriteEntity(
                streamId = streamId, name = streamName, streamUrl = streamUrl,
                streamIcon = streamIcon, type = "vod", containerExtension = containerExt
            ))
            Toast.makeText(this, "Added to favorites ★", Toast.LENGTH_SHORT).show()
        }
        // The label is refreshed from the database rather than toggled locally, so it matches the
        // stored state after either branch.
        updateFavoriteButton()
    }

    /**
     * The DAO is queried on the calling thread. An empty streamId is looked up like any other id.
     */
    private fun updateFavoriteButton() {
        val dao = AppDatabase.get(this).iptvDao()
        val isFav = dao.isFavorite(streamId)
        btnFavorite.text = if (isFav) "★ Favorited" else "☆ Add to Favorites"
    }

    /**
     * The full-screen flags are reapplied each time the window regains focus. In sticky immersive
     * mode, a swipe shows the system bars only briefly before they hide again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
