/*
 * Keeps a list of recently played channels as one JSON string in a private SharedPreferences file,
 * reached through a single process-wide instance. addChannel reads the stored list, puts the new
 * entry first, drops older entries with the same name and cuts the list to 20 before writing it
 * back. getRecent decodes the list and treats missing or unreadable JSON as empty.
 */
package com.belletia.app.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Channels played lately, newest first and each name once, kept as JSON in SharedPreferences.
 */
class RecentChannels(context: Context) {

    data class RecentChannel(
        val name: String = "",
        val url: String = "",
        val streamId: String = "",
        val serverId: String = ""
    )

    companion object {
        private const val PREFS = "tvcentral_recent"
        private const val KEY_RECENT = "recent_channels"
        private const val MAX_RECENT = 20

        @Volatile private var INSTANCE: RecentChannels? = null
        /**
         * Double-checked locking on the volatile field creates at most one instance, and that
         * instance holds the application context rather than the caller's.
         */
        fun get(context: Context): RecentChannels =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: RecentChannels(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getRecent(): List<RecentChannel> {
        val json = prefs.getString(KEY_RECENT, null) ?: return emptyList()
        return try {
            gson.fromJson<List<RecentChannel>>(json, object : TypeToken<List<RecentChannel>>() {}.type)
                ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** Playing a channel again moves it to the top instead of adding it twice. */
    fun addChannel(name: String, url: String, streamId: String, serverId: String) {
        // With A, B, C stored, playing B again writes B, A, C; duplicates are matched by name
        // only, so a same-named channel from another server replaces the older entry.
        val list = listOf(RecentChannel(name, url, streamId, serverId)) +
            getRecent().filter { it.name != name }
        // apply writes to disk in the background, but later reads in this process already see the
        // new list.
        prefs.edit().putString(KEY_RECENT, gson.toJson(list.take(MAX_RECENT))).apply()
    }
}
