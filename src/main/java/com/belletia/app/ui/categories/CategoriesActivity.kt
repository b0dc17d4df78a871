/*
 * Shows a four-column grid of categories for one of three sections (live, vod, series) and opens
 * the matching list screen when one is tapped. The section comes from the "mode" extra or from the
 * tab buttons. When SmartEngine reports no servers, onCreate opens server management and finishes.
 * Otherwise it binds views, then listeners, then loads a section. loadCategories is the one path
 * that sets currentMode, highlights the tab, writes the title and fetches categories in a
 * coroutine, and onResume and the hide action both rerun it. The tap, long-press and settings
 * handlers all read currentMode to pick their target.
 */
package com.belletia.app.ui.categories

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Category
import com.belletia.app.ui.parental.ParentalManager
import com.belletia.app.ui.servers.ServerManagerActivity
import com.belletia.app.utils.HiddenCategoriesManager
import kotlinx.coroutines.launch

class CategoriesActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar

    lateinit var engine: SmartEngine

    private lateinit var txtTitle      : TextView
    private lateinit var btnLive       : Button
    private lateinit var btnVod        : Button
    private lateinit var btnSeries     : Button
    private lateinit var btnSettings   : ImageButton
    private lateinit var btnSearch     : ImageButton
    private lateinit var btnFavorites  : ImageButton

    /**
     * Holds the mode last passed to loadCategories. The tap handler routes by it, so a value other
     * than the three known modes makes taps do nothing.
     */
    private var currentMode = "live" // live, vod, series

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        
        engine = SmartEngine.get(this)
        engine.loadServers()

        // Servers are loaded first so that hasServers reflects the stored servers. Returning right
        // after finish skips initViews, so no view field is touched on this path.
        if (!engine.hasServers()) {
            startActivity(Intent(this, ServerManagerActivity::class.java))
            finish()
            return
        }

        // Must run before setupListeners and loadCategories, since both use the lateinit views it
        // assigns.
        initViews()
        setupListeners()
        
        // Default to Live TV
        val startMode = intent.getStringExtra("mode") ?: "live"
        loadCategories(startMode)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows hides or preference changes made in other screens. On
        // first start this runs right after onCreate's load, so two loads of the same mode
        // overlap.
        if (::engine.isInitialized && engine.hasServers()) {
            // Refresh the current section
            loadCategories(currentMode)
        }
    }

    private fun initViews() {
        recyclerView  = findViewById(R.id.recycler_categories)
        progressBar   = findViewById(R.id.progress_bar)
        txtTitle      = findViewById(R.id.txt_title)
        
        btnLive       = findViewById(R.id.btn_live)
        btnVod        = findViewById(R.id.btn_vod)
        btnSeries     = findViewById(R.id.btn_series)
        btnSettings   = findViewById(R.id.btn_settings)
        btnSearch     = findViewById(R.id.btn_search)
        btnFavorites  = findViewById(R.id.btn_favorites)

        recyclerView.layoutManager = GridLayoutManager(this, 4)
    }

    private fun setupListeners() {
        btnLive.setOnClickListener { loadCategories("live") }
        btnVod.setOnClickListener { loadCategories("vod") }
        btnSeries.setOnClickListener { loadCategories("series") }
        
        btnSearch.setOnClickListener { 
            startActivity(Intent(this, SearchActivity::class.java)) 
        }
        
        btnFavorites.setOnClickListener { 
            startActivity(Intent(this, FavoritesActivity::class.java)) 
        }
        
        btnSettings.setOnClickListener {
            val intent = Intent(this, CategoryPreferencesActivity::class.java)
            intent.putExtra("section", currentMode)
            startActivity(intent)
        }
    }

    /**
     * The active tab is fully opaque and the others are half transparent. An unknown mode dims all
     * three.
     */
    private fun updateTabHighlight(mode: String) {
        btnLive.alpha   = if (mode == "live")   1f else 0.5f
        btnVod.alpha    = if (mode == "vod")    1f else 0.5f
        btnSeries.alpha = if (mode == "series") 1f else 0.5f
    }

    /**
     * Any mode other than vod or series maps to "live" (for example "x" gives "live"), so hidden
     * counts and hides always use one of three section keys.
     */
    private fun sectionKey(mode: String) = when (mode) {
        "vod"    -> "vod"
        "series" -> "series"
        else     -> "live"
    }

    private fun loadCategories(mode: String) {
        currentMode = mode
        updateTabHighlight(mode)
        progressBar.visibility = View.VISIBLE

        // Show how many are hidden in the subtitle
        val hiddenMgr = HiddenCategoriesManager.get(this)
        val hiddenCount = hiddenMgr.hiddenCount(sectionKey(mode))
        // For example, mode "vod" with 3 hidden gives "Movies  ·  3 hidden", and a count of 0
        // appends nothing.
        txtTitle.text = when (mode) {
            "vod"    -> "Movies"
            "series" -> "Series"
            "live"   -> "Live TV"
            else     -> "Categories"
        } + if (hiddenCount > 0) "  ·  $hiddenCount hidden" else ""

        // Each call starts its own coroutine, so quick tab switches can overlap; a load whose tab
        // is no longer the current one leaves the grid alone.
        lifecycleScope.launch {
            try {
                // An unknown mode fetches nothing, so the grid shows only the "All" entry.
                val apiCats = when (mode) {
                    "vod"    -> engine.getAllVodCategories()
                    "series" -> engine.getAllSeriesCategories()
                    "live"   -> engine.getAllLiveCategories()
                    else     -> emptyList()
                }

                // Always show "All" first, then visible categories
                val allCategory = Category("all", "All")
                val parental = ParentalManager.get(this@CategoriesActivity)
                // Categories are dropped by name when ParentalManager blocks them. "All" is added
                // outside the filter, so it is never removed.
                val finalCategories = listOf(allCategory) + apiCats.filterNot { parental.isCategoryBlocked(it.categoryName) }
                if (mode != currentMode) return@launch

                recyclerView.adapter = CategoryAdapter(
                    finalCategories,
                    { onCategoryClicked(it) },
                    { onCategoryLongClicked(it) }
                )

            } catch (e: Exception) {
                // Any exception from the engine calls ends in a long toast with its message, and
                // the previous adapter stays in place.
                Toast.makeText(this@CategoriesActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs even when the stale-load check returns early, so an older load can hide the
                // spinner while a newer one is still fetching.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * The "All" entry is passed on with category_id "all" like any other category. If currentMode
     * matches none of the three branches, nothing starts.
     */
    fun onCategoryClicked(category: Category) {
        when (currentMode) {
            "vod" -> {
                val intent = Intent(this, VodListActivity::class.java)
                intent.putExtra("category_id", category.categoryId)
                intent.putExtra("category_name", category.categoryName)
                startActivity(intent)
            }
            "series" -> {
                val intent = Intent(this, SeriesListActivity::class.java)
                intent.putExtra("category_id", category.categoryId)
                intent.putExtra("category_name", category.categoryName)
                startActivity(intent)
            }
            "live" -> {
                val intent = Intent(this, ChannelListActivity::class.java)
                intent.putExtra("category_id",   category.categoryId)
                intent.putExtra("category_name", category.categoryName)
                startActivity(intent)
            }
        }
    }

    /**
     * Returns false for "All", so no menu appears and the long press is not consumed. Every other
     * category returns true after showing the dialog.
     */
    fun onCategoryLongClicked(category: Category): Boolean {
        if (category.categoryId == "all") return false
        val hiddenMgr = HiddenCategoriesManager.get(this)
        val section   = sectionKey(currentMode)
        val name      = category.categoryName

        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(arrayOf("Hide this category", "Manage all categories", "Cancel")) { _, which ->
                when (which) {
                    0 -> {
                        // Hides by category name within the current section key. The reload then
                        // refreshes the hidden count in the title.
                        hiddenMgr.hide(section, name)
                        Toast.makeText(this, "Hidden — find it in Settings > My Categories", Toast.LENGTH_SHORT).show()
                        loadCategories(currentMode)
                    }
                    // Index 2 ("Cancel") has no branch, so choosing it only closes the dialog.
                    1 -> {
                        val intent = Intent(this, CategoryPreferencesActivity::class.java)
                        intent.putExtra("section", currentMode)
                        startActivity(intent)
                    }
                }
            }
            .show()
        return true
    }
}
