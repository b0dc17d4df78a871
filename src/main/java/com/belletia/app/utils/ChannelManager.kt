/*
 * Stores channel preferences in a private SharedPreferences file: a set of hidden channel IDs and
 * a custom order, both as Gson JSON, plus a sort-mode string. filterAndSort works on any channel
 * type through the getId and getName lambdas. It removes hidden IDs, then orders by name for the
 * A–Z and Z–A modes. Each hidden-channel change reads the whole set, edits it and writes it back
 * with apply.
 */
package com.belletia.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * ChannelManager
 * Handles:
 *   - Hidden channels (hide/unhide by channel ID)
 *   - Sort mode: default | az | za | recent | most_watched
 */
class ChannelManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS = "tvcentral_channels"
        private const val KEY_HIDDEN = "hidden_channels"
        private const val KEY_SORT_MODE = "sort_mode"
        private const val KEY_CUSTOM_ORDER = "custom_order"

        @Volatile private var instance: ChannelManager? = null
        // Shared instance built from the application context rather than the caller's.
        fun get(context: Context): ChannelManager =
            instance ?: synchronized(this) {
                ChannelManager(context.applicationContext).also { instance = it }
            }

        const val SORT_DEFAULT     = "default"
        const val SORT_AZ          = "az"
        const val SORT_ZA          = "za"
        const val SORT_RECENT      = "recent"
        const val SORT_MOST_WATCHED = "most_watched"
    }

    // ── HIDDEN CHANNELS ───────────────────────────────────────────────────

    fun getHiddenChannels(): Set<String> {
        val json = prefs.getString(KEY_HIDDEN, null) ?: return emptySet()
        return try {
            // JSON that fails to parse yields an empty set rather than an error, so a corrupt
            // value reads as no hidden channels until the next hide or show overwrites it.
            gson.fromJson(json, object : TypeToken<Set<String>>() {}.type)
        } catch (e: Exception) { emptySet() }
    }

    fun hideChannel(channelId: String) {
        // Read-modify-write of the whole set; hiding an ID that is already hidden leaves the set
        // unchanged but still rewrites it.
        val hidden = getHiddenChannels().toMutableSet()
        hidden.add(channelId)
        prefs.edit().putString(KEY_HIDDEN, gson.toJson(hidden)).apply()
    }

    fun showChannel(channelId: String) {
        // Removing an ID that is not hidden changes nothing apart from the rewrite.
        val hidden = getHiddenChannels().toMutableSet()
        hidden.remove(channelId)
        prefs.edit().putString(KEY_HIDDEN, gson.toJson(hidden)).apply()
    }

    /**
     * Parses the stored JSON on every call, so checking many channels this way parses it once per
     * channel.
     */
    fun isChannelHidden(channelId: String): Boolean =
        getHiddenChannels().contains(channelId)

    fun clearHiddenChannels() {
        // Removing the key makes getHiddenChannels return the empty set through its null branch.
        prefs.edit().remove(KEY_HIDDEN).apply()
    }

    // ── SORT MODE ─────────────────────────────────────────────────────────

    fun getSortMode(): String =
        prefs.getString(KEY_SORT_MODE, SORT_DEFAULT) ?: SORT_DEFAULT

    /**
     * Any string is stored. In filterAndSort only SORT_AZ and SORT_ZA change the order; every
     * other value keeps the input order.
     */
    fun setSortMode(mode: String) =
        prefs.edit().putString(KEY_SORT_MODE, mode).apply()

    // Custom order, stored as a list of channel IDs
    fun getCustomOrder(): List<String> {
        val json = prefs.getString(KEY_CUSTOM_ORDER, null) ?: return emptyList()
        return try {
            // Same fallback as the hidden set: unparsable JSON gives an empty list.
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: Exception) { emptyList() }
    }

    fun setCustomOrder(order: List<String>) {
        prefs.edit().putString(KEY_CUSTOM_ORDER, gson.toJson(order)).apply()
    }

    // ── SORT + FILTER ─────────────────────────────────────────────────────

    fun <T> filterAndSort(
        channels: List<T>,
        getId: (T) -> String,
        getName: (T) -> String
    ): List<T> {
        val hidden = getHiddenChannels()
        // Hidden IDs are removed before sorting. Visible channels keep their input order for
        // default, recent, most_watched and any unknown mode.
        val visible = channels.filter { getId(it) !in hidden }

        return when (getSortMode()) {
            // Names are lowercased so the order ignores case, e.g. "bbc" and "ABC" sort as ABC,
            // bbc. Both sorts are stable, so equal names keep their input order.
            SORT_AZ -> visible.sortedBy { getName(it).lowercase() }
            SORT_ZA -> visible.sortedByDescending { getName(it).lowercase() }
            else -> visible
        }
    }
}
