/*
 * Shows the categories of one section with a switch per row, and lets the user hide or show each
 * one through HiddenCategoriesManager; every change goes straight to that manager, with no
 * separate save step. onCreate gets the engine and manager, binds views, wires listeners, then
 * calls loadSection, which fetches the full category list in a coroutine and installs a
 * ToggleAdapter. The search box narrows allCategories into displayed. The adapter reads displayed
 * and currentSection directly, so each change to them is followed by a new adapter. updateStatus
 * fills the status line from the manager's hidden count for currentSection.
 */
package com.belletia.app.ui.categories

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.app.R
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.Category
import com.belletia.app.utils.HiddenCategoriesManager
import kotlinx.coroutines.launch

/**
 * CategoryPreferencesActivity
 *
 * Lets the user choose which categories appear in the guide/movies/series.
 * Settings are saved IMMEDIATELY on every toggle (no SAVE button, no go-back prompt).
 *
 * Passed via Intent extra "section" = "live" | "series" | "vod"
 */
class CategoryPreferencesActivity : AppCompatActivity() {

    private lateinit var engine: SmartEngine
    /**
     * Every hide, unhide and count call is keyed by currentSection plus the category name, so the
     * same name can be hidden in one section and visible in another.
     */
    lateinit var hidden: HiddenCategoriesManager

    // Which section we're editing right now
    var currentSection = "live"

    // All categories for the current section (unfiltered)
    private var allCategories: List<Category> = emptyList()
    // After the search filter (what's shown in the list)
    private var displayed: List<Category> = emptyList()

    // Views
    private lateinit var btnBack: ImageButton
    private lateinit var txtCountStatus: TextView
    private lateinit var btnSectionLive: Button
    private lateinit var btnSectionVod: Button
    private lateinit var btnSectionSeries: Button
    private lateinit var editSearch: EditText
    private lateinit var btnShowAll: Button
    private lateinit var btnHideAll: Button
    private lateinit var btnReset: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var txtEmpty: TextView
    private lateinit var recycler: RecyclerView

    /**
     * Replaced with a new instance on every load, filter or bulk action rather than updated in
     * place.
     */
    private var adapter: ToggleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_preferences)

        engine = SmartEngine.get(this)
        // Servers are loaded here, before loadSection asks the engine for any category list.
        engine.loadServers()
        hidden = HiddenCategoriesManager.get(this)

        bindViews()
        wireUp()

        // Open on the section that was passed in; a null value falls back to "live".
        val requested = intent.getStringExtra("section")?.let { mapModeToSection(it) } ?: "live"
        // mapModeToSection already turns unknown values into "live", so an extra of "movies" opens
        // the Live TV list.
        currentSection = requested
        loadSection(currentSection)
    }

    /**
     * Map an incoming section name onto the internal section code used throughout
     * this activity ("live" | "series" | "vod"). Unknown values become "live".
     */
    private fun mapModeToSection(mode: String): String = when (mode) {
        "live"   -> "live"
        "series" -> "series"
        "vod"    -> "vod"
        else     -> "live"
    }

    private fun bindViews() {
        btnBack          = findViewById(R.id.btn_back)
        txtCountStatus   = findViewById(R.id.txt_count_status)
        btnSectionLive   = findViewById(R.id.btn_section_live)
        btnSectionVod    = findViewById(R.id.btn_section_vod)
        btnSectionSeries = findViewById(R.id.btn_section_series)
        editSearch       = findViewById(R.id.edit_search)
        btnShowAll       = findViewById(R.id.btn_show_all)
        btnHideAll       = findViewById(R.id.btn_hide_all)
        btnReset         = findViewById(R.id.btn_reset)
        progressBar      = findViewById(R.id.progress_bar)
        txtEmpty         = findViewById(R.id.txt_empty)
        recycler         = findViewById(R.id.recycler_toggles)
        // Set once here; every adapter swapped in later reuses this layout manager.
        recycler.layoutManager = LinearLayoutManager(this)
    }

    private fun wireUp() {
        btnBack.setOnClickListener { finish() }

        btnSectionLive.setOnClickListener   { loadSection("live") }
        btnSectionVod.setOnClickListener    { loadSection("vod") }
        btnSectionSeries.setOnClickListener { loadSection("series") }

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, and each run rebuilds the adapter through applyFilter.
                applyFilter(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clears the section's hidden set with no confirmation; it makes the same manager call as
        // the Reset dialog's positive button.
        btnShowAll.setOnClickListener {
            hidden.unhideAll(currentSection)
            refreshAdapter()
            updateStatus()
            Toast.makeText(this, "Showing all categories", Toast.LENGTH_SHORT).show()
        }

        btnHideAll.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Hide all?")
                .setMessage("This will hide every category in this section. You can show them again any time.")
                .setPositiveButton("Hide All") { _, _ ->
                    hidden.hideAll(currentSection, allCategories.map { it.categoryName })
                    // hideAll was given allCategories, not displayed, so an active search does not
                    // limit which categories get hidden.
                    refreshAdapter()
                    updateStatus()
                    Toast.makeText(this, "All categories hidden", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        btnReset.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Reset?")
                .setMessage("Clear your hidden categories for this section?")
                .setPositiveButton("Reset") { _, _ ->
                    hidden.unhideAll(currentSection)
                    refreshAdapter()
                    updateStatus()
                    Toast.makeText(this, "Reset to default", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * The active tab is drawn fully opaque and the other two at half alpha.
     */
    private fun highlightSectionTab() {
        btnSectionLive.alpha   = if (currentSection == "live")   1f else 0.5f
        btnSectionVod.alpha    = if (currentSection == "vod")    1f else 0.5f
        btnSectionSeries.alpha = if (currentSection == "series") 1f else 0.5f
    }

    private fun loadSection(section: String) {
        currentSection = section
        highlightSectionTab()
        // Clearing the text fires the TextWatcher, so applyFilter("") runs right away against
        // whatever allCategories holds at this moment, before the coroutine below replaces it.
        editSearch.setText("")
        progressBar.visibility = View.VISIBLE
        txtEmpty.visibility    = View.GONE
        recycler.visibility    = View.GONE

        // Tied to the activity's lifecycle, so the load is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            try {
                // Unfiltered lists, so hidden categories still appear and can be re-shown
                allCategories = when (section) {
                    "live"   -> engine.getAllLiveCategoriesUnfiltered()
                    "vod"    -> engine.getAllVodCategoriesUnfiltered()
                    "series" -> engine.getAllSeriesCategoriesUnfiltered()
                    else     -> emptyList()
                }
                // The search box was cleared above, so the whole list is shown with no filter.
                displayed = allCategories

                adapter = ToggleAdapter()
                recycler.adapter = adapter
                progressBar.visibility = View.GONE

                // An empty section shows the empty-state text instead of the list.
                if (displayed.isEmpty()) {
                    txtEmpty.visibility = View.VISIBLE
                    recycler.visibility = View.GONE
                } else {
                    txtEmpty.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                }

                updateStatus()
            } catch (e: Exception) {
                // On failure the list and empty text both stay hidden and only a long toast
                // reports the message.
                progressBar.visibility = View.GONE
                Toast.makeText(this@CategoryPreferencesActivity,
                    "Error loading: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun applyFilter(query: String) {
        // Matching ignores case and is a substring test, so the query "  Sport " becomes "sport"
        // and matches "UK Sports".
        val q = query.trim().lowercase()
        displayed = if (q.isEmpty()) allCategories
                    else allCategories.filter { it.categoryName.lowercase().contains(q) }
        refreshAdapter()
    }

    private fun refreshAdapter() {
        adapter = ToggleAdapter()
        recycler.adapter = adapter
    }

    fun updateStatus() {
        // The count comes from the manager for the whole section, not from displayed, so a search
        // never changes it; 3 hidden in "vod" gives "3 hidden in Movies".
        val count = hidden.hiddenCount(currentSection)
        val sectionName = when (currentSection) {
            "live"   -> "Live TV"
            "vod"    -> "Movies"
            "series" -> "Series"
            else     -> ""
        }
        txtCountStatus.text = if (count > 0) "$count hidden in $sectionName"
                              else "All visible"
    }

    /**
     * Holds no list of its own; each bind reads the activity's displayed and currentSection, which
     * is why a new instance is enough to show changed data.
     */
    inner class ToggleAdapter : RecyclerView.Adapter<ToggleAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView    = view.findViewById(R.id.txt_category_name)
            val switch: Switch    = view.findViewById(R.id.switch_visible)
            val row: View         = view
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category_toggle, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val cat = displayed[position]
            holder.name.text = cat.categoryName

            // The check listener is cleared before isChecked is set, so setting the state from the
            // manager cannot fire a handler on a recycled view.
            holder.switch.setOnCheckedChangeListener(null)
            holder.switch.isChecked = !hidden.isHidden(currentSection, cat.categoryName)

            // Reads the current state from the manager rather than the switch, flips it, then sets
            // the switch to match, so the row and the stored state stay in step.
            val toggle = {
                if (hidden.isHidden(currentSection, cat.categoryName)) {
                    hidden.unhide(currentSection, cat.categoryName)
                    holder.switch.isChecked = true
                } else {
                    hidden.hide(currentSection, cat.categoryName)
                    holder.switch.isChecked = false
                }
                updateStatus()
            }

            // The whole row handles the tap, so the toggle runs when the row is clicked.
            holder.row.setOnClickListener { toggle() }

            // A focused row is drawn at full alpha and an unfocused one at 0.92.
            holder.row.setOnFocusChangeListener { v, hasFocus ->
                v.alpha = if (hasFocus) 1f else 0.92f
            }
        }

        /**
         * Follows displayed, so the list shrinks to the search matches.
         */
        override fun getItemCount() = displayed.size
    }
}
