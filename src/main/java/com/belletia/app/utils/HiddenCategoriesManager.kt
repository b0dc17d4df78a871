/*
 * Stores, per profile and per content section, the set of category names the user has hidden, as a
 * JSON string array in private shared preferences. Every read and write goes through key(), which
 * asks ProfileManager for the active profile on each call, so switching profile switches which
 * sets are seen. Mutators read the current set, change a copy and write the whole set back through
 * save(), and one shared instance comes from get().
 */
package com.belletia.app.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class HiddenCategoriesManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson  = Gson()
    private val profileManager = ProfileManager.get(context)

    /**
     * A blank active profile id falls back to "default", so hidden sets saved without a profile
     * share one bucket.
     */
    private fun currentProfileId(): String {
        val id = profileManager.getActiveProfileId()
        return if (id.isBlank()) "default" else id
    }

    // Section identifiers; stored keys are namespaced by profile.
    companion object {
        const val SECTION_LIVE   = "live"
        const val SECTION_VOD    = "vod"
        const val SECTION_SERIES = "series"

        private const val PREFS = "tvcentral_hidden_categories"

        @Volatile private var INSTANCE: HiddenCategoriesManager? = null
        fun get(context: Context): HiddenCategoriesManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: HiddenCategoriesManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Example: profile "p1" with SECTION_VOD gives the key "p1_vod", and a blank profile gives
     * "default_vod".
     */
    private fun key(section: String) = "${currentProfileId()}_$section"

    // ── Get hidden names for a section ────────────────────────────────────
    fun getHidden(section: String): Set<String> {
        // A missing key, JSON that fails to parse, or a JSON null each yield an empty set rather
        // than an error.
        val json = prefs.getString(key(section), null) ?: return emptySet()
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson(json, type) ?: emptySet()
        } catch (_: Exception) { emptySet() }
    }

    fun isHidden(section: String, categoryName: String): Boolean =
        getHidden(section).contains(categoryName)

    // ── Set / remove ──────────────────────────────────────────────────────
    fun hide(section: String, categoryName: String) {
        val hidden = getHidden(section).toMutableSet()
        hidden.add(categoryName)
        save(section, hidden)
    }

    fun unhide(section: String, categoryName: String) {
        val hidden = getHidden(section).toMutableSet()
        hidden.remove(categoryName)
        save(section, hidden)
    }

    fun toggle(section: String, categoryName: String) {
        if (isHidden(section, categoryName)) unhide(section, categoryName)
        else hide(section, categoryName)
    }

    /**
     * Replaces the section's whole set with these names instead of adding to it, and duplicates
     * collapse in toSet().
     */
    fun hideAll(section: String, categoryNames: Collection<String>) =
        save(section, categoryNames.toSet())

    fun unhideAll(section: String) = save(section, emptySet())

    /**
     * Counts only the active profile's three known sections.
     */
    fun totalHiddenCount(): Int =
        getHidden(SECTION_LIVE).size +
        getHidden(SECTION_VOD).size +
        getHidden(SECTION_SERIES).size

    fun hiddenCount(section: String): Int = getHidden(section).size

    private fun save(section: String, set: Set<String>) {
        prefs.edit().putString(key(section), gson.toJson(set)).apply()
    }
}
