/*
 * Shows a fixed grid of six kids categories and, when one is tapped, fetches every live channel
 * from SmartEngine. It keeps only those KidsMode accepts by name or category and are not blocked,
 * then narrows them by name keywords for that category. The result is listed in the same
 * RecyclerView, whose layout manager and adapter are swapped between the two views. Tapping a
 * channel opens PlayerActivity with the whole filtered list. The showingCategories flag lets Back
 * return from the list to the grid, and in locked mode leaving the grid requires the PIN that
 * KidsMode checks.
 */
package com.belletia.app.ui.categories

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Category
import com.belletia.app.models.LiveStream
import com.belletia.app.ui.player.PlayerActivity
import com.belletia.app.utils.KidsMode
import kotlinx.coroutines.launch

class KidsZoneActivity : AppCompatActivity() {

    private lateinit var engine: SmartEngine
    private lateinit var kidsMode: KidsMode
    private lateinit var recyclerView: RecyclerView
    private lateinit var txtTitle: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Taken from the "locked_mode" intent extra; decides both whether kids mode is activated on
     * creation and whether leaving the grid needs a PIN.
     */
    private var isLockedMode = false
    /**
     * True while the category grid is shown; showKidsCategories sets it, loadKidsChannels clears
     * it, and onBackPressed reads it.
     */
    private var showingCategories = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        engine = SmartEngine.get(this)
        kidsMode = KidsMode.get(this)
        // A missing extra yields false, so a plain launch neither activates kids mode nor asks for
        // a PIN on exit.
        isLockedMode = intent.getBooleanExtra("locked_mode", false)

        recyclerView = findViewById(R.id.recycler_channels)
        txtTitle = findViewById(R.id.txt_title)
        progressBar = findViewById(R.id.progress_bar)

        txtTitle.text = "Kids Zone"

        // Activate kids mode when opened in locked mode
        if (isLockedMode) {
            kidsMode.activate()
        }

        showKidsCategories()
    }

    private fun showKidsCategories() {
        showingCategories = true
        txtTitle.text = "Kids Zone"
        // Three columns, so the six categories below fill two rows.
        recyclerView.layoutManager = GridLayoutManager(this, 3)

        // These ids are local keys matched by the when in loadKidsChannels; "kids_all" and any id
        // not listed there fall to its else branch and show every kids-friendly channel.
        val kidsCategories = listOf(
            Category("kids_cartoons", "Cartoons"),
            Category("kids_disney", "Disney"),
            Category("kids_nick", "Nickelodeon"),
            Category("kids_learning", "Learning"),
            Category("kids_movies", "Kids Movies"),
            Category("kids_all", "All Kids Channels")
        )

        recyclerView.adapter = CategoryAdapter(kidsCategories, { category ->
            loadKidsChannels(category.categoryId, category.categoryName)
        })
    }

    /**
     * The progress bar is shown before the coroutine starts and hidden in its finally block, so it
     * disappears whether loading succeeds or throws.
     */
    private fun loadKidsChannels(categoryId: String, categoryName: String) {
        showingCategories = false
        txtTitle.text = categoryName
        progressBar.visibility = View.VISIBLE
        recyclerView.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            try {
                // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed
                // before the channels arrive.
                val allChannels = engine.getAllLiveStreams()
                // First: only kids-friendly channels
                val filtered = allChannels.filter { ch ->
                    val n = ch.name.lowercase(); val c = ch.categoryId.lowercase()
                    (kidsMode.isKidsFriendly(n) || kidsMode.isKidsCategory(c)) && !kidsMode.isBlocked(n)
                }
                // Sub-filter by category
                val list = when(categoryId) {
                    "kids_cartoons" -> filtered.filter { it.name.lowercase().contains("cartoon") || it.name.lowercase().contains("toon") || it.name.lowercase().contains("animation") || it.name.lowercase().contains("boomerang") || it.name.lowercase().contains("teen titans") || it.name.lowercase().contains("adventure time") }
                    "kids_nick" -> filtered.filter { it.name.lowercase().contains("nick") || it.name.lowercase().contains("spongebob") || it.name.lowercase().contains("paw patrol") }
                    "kids_learning" -> filtered.filter { it.name.lowercase().contains("pbs") || it.name.lowercase().contains("sesame") || it.name.lowercase().contains("baby") || it.name.lowercase().contains("learn") || it.name.lowercase().contains("cocomelon") || it.name.lowercase().contains("rachel") || it.name.lowercase().contains("blippi") || it.name.lowercase().contains("cbeebies") }
                    "kids_disney" -> filtered.filter { it.name.lowercase().contains("disney") }
                    "kids_movies" -> filtered.filter { it.name.lowercase().contains("movie") || it.name.lowercase().contains("film") || it.name.lowercase().contains("cinema") }
                    else -> filtered  // kids_all = everything kids-friendly
                }

                // The streams keep the order of list, so an adapter position and the index into
                // the url, name and id lists built on click refer to the same channel.
                val streams = list.map { ch ->
                    LiveStream(
                        streamId = ch.primaryStreamId,
                        name = ch.name,
                        streamIcon = ch.icon,
                        categoryId = ch.categoryId,
                        directSource = ch.primaryUrl
                    )
                }

                // An empty result still installs an empty adapter below, replacing the grid; the
                // toast only explains the blank screen.
                if (streams.isEmpty()) {
                    Toast.makeText(this@KidsZoneActivity,
                        "No kids channels found. Connect your IPTV providers first.",
                        Toast.LENGTH_LONG).show()
                }

                // The click handler rebuilds three parallel lists from the full filtered list, not
                // just the clicked item, so the player can move between channels of this category.
                recyclerView.adapter = ChannelAdapter(streams) { stream ->
                    // Pass all channels in this category so the player can browse within the kids zone
                    val urls = list.map { it.primaryUrl }
                    val names = list.map { it.name }
                    val ids = list.map { it.primaryStreamId }
                    playKidsChannel(stream, urls, names, ids)
                }

            } catch (e: Exception) {
                Toast.makeText(this@KidsZoneActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun playKidsChannel(stream: LiveStream, urls: List<String>, names: List<String>, ids: List<String>) {
        // Finds the clicked channel by stream id; with ids [a, b, c] and b clicked this gives 1. A
        // missing id gives -1, which is raised to 0 so playback starts at the first channel, and
        // duplicate ids resolve to the first match.
        val clickedIndex = ids.indexOf(stream.streamId).coerceAtLeast(0)
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putStringArrayListExtra("stream_urls", ArrayList(urls))
            putStringArrayListExtra("stream_names", ArrayList(names))
            putStringArrayListExtra("stream_ids", ArrayList(ids))
            putExtra("current_index", clickedIndex)
        }
        startActivity(intent)
    }

    /**
     * Back first returns from a channel list to the grid; only from the grid does it try to leave
     * the activity.
     */
    override fun onBackPressed() {
        if (!showingCategories) {
            // In channel list — go back to categories (NOT exit app)
            showKidsCategories()
            // Returning here keeps a Back press in the channel list from also reaching the exit
            // logic.
            return
        }
        // In categories — try to exit
        if (isLockedMode) {
            // Locked mode: require PIN to exit
            val input = EditText(this).apply {
                hint = "Enter parent PIN"
                // Numeric keypad with masked digits for the PIN.
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            AlertDialog.Builder(this)
                .setTitle("Exit Kids Mode")
                .setMessage("Enter your PIN to return to the main app")
                .setView(input)
                .setPositiveButton("Exit") { _, _ ->
                    val pin = input.text.toString()
                    // A correct PIN deactivates kids mode before finishing; a wrong one shows a
                    // toast, the dialog closes and the activity stays, so the user must press Back
                    // again to retry.
                    if (kidsMode.verifyPin(pin)) {
                        kidsMode.deactivate()
                        finish()
                    } else {
                        Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Stay in Kids Zone", null)
                .show()
        } else {
            // Without locked mode, kids mode was not activated here, so the activity just closes.
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive fullscreen flags are applied again every time the window regains focus,
        // for example after the PIN dialog closes or the user returns from the player.
        if (hasFocus) window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }
}
