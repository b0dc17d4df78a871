/*
 * Keeps a saved list of IPTV server profiles, each with its own client, and merges live, VOD and
 * series categories and live channels across them. loadServers reads the JSON list from
 * preferences and builds one client per profile id. Every fetch walks the servers in list order on
 * the IO dispatcher and skips any profile without a client, so loadServers or addServer must run
 * first. getAllLiveStreams rebuilds the per-channel source lists that getFailoverUrls ranks.
 * reportFailure and reportSuccess adjust per-channel failure counts, which that ranking also uses.
 */
package com.belletia.app.engine

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belletia.app.api.IPTVClient
import com.belletia.app.models.Category
import com.belletia.app.models.EpgResponse
import com.belletia.app.models.LiveStream
import com.belletia.app.models.SeriesInfo
import com.belletia.app.models.ServerType
import com.belletia.app.utils.HiddenCategoriesManager
import com.belletia.app.utils.HiveMindReporter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SmartEngine — multi-server manager with smart channel merging.
 *
 * Features:
 *  - Multi-server management (add/remove/edit)
 *  - Channel merging across servers (same channel from different providers)
 *  - Failover ordering (sources with the fewest reported failures first)
 *  - Unified categories across all servers
 */
class SmartEngine(private val context: Context) {

    companion object {
        private const val TAG = "SmartEngine"
        private const val PREFS = "tvcentral_engine"
        /**
         * The whole server list is stored under this one key as a single JSON string.
         */
        private const val KEY_SERVERS = "servers_list"

        @Volatile
        private var INSTANCE: SmartEngine? = null

        fun get(context: Context): SmartEngine {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is held, so this process-wide instance keeps no
                // Activity alive. Checked again inside the lock, as the EPG refresh thread and the
                // main thread ask for it at the same time on start-up.
                INSTANCE ?: SmartEngine(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val gson = Gson()
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Copy-on-write, so a load iterating it on an IO thread never sees the list change under it.
    private var servers: MutableList<ServerProfile> = CopyOnWriteArrayList()
    /**
     * Keyed by profile id and rebuilt whenever a profile is loaded, added or updated; a profile
     * whose id has no entry here is ignored by every fetch.
     */
    private val clients = ConcurrentHashMap<String, IPTVClient>()
    /**
     * Maps a normalized channel name to every server source seen for it, in server order. Each
     * getAllLiveStreams call clears and refills it, so failover lists reflect only the most recent
     * load.
     */
    private val channelProviders = ConcurrentHashMap<String, MutableList<ChannelSource>>()
    private val providerHealth = ConcurrentHashMap<String, MutableMap<String, Int>>() // normalizedName → {serverId → failureCount}

    /**
     * Replaces the in-memory list outright. Missing, unparsable or JSON-null data all yield an
     * empty list rather than an exception.
     */
    fun loadServers() {
        val json = prefs.getString(KEY_SERVERS, null)
        servers = CopyOnWriteArrayList<ServerProfile>(if (json != null) {
            try {
                gson.fromJson(json, object : TypeToken<MutableList<ServerProfile>>() {}.type)
                    ?: mutableListOf()
            } catch (_: Exception) { mutableListOf() }
        } else mutableListOf())

        // Cleared first so clients of profiles no longer in the saved list do not linger.
        clients.clear()
        servers.forEach { profile ->
            clients[profile.id] = IPTVClient(profile.toServerConfig())
        }

        // The pre-warmer gets the same list and client map just built, so it only sees servers
        // present at load time.
        ConnectionPreWarmer.get(context).start(servers, clients)
        HiveMindReporter.get(context).start()
    }

    fun saveServers() {
        prefs.edit().putString(KEY_SERVERS, gson.toJson(servers)).apply()
    }

    fun getServers(): List<ServerProfile> = servers.toList()

    fun addServer(profile: ServerProfile) {
        servers.add(profile)
        clients[profile.id] = IPTVClient(profile.toServerConfig())
        saveServers()
    }

    fun removeServer(id: String) {
        // Removes every profile with this id, then drops its client and pre-warming, so later
        // fetches skip it at once.
        servers.removeAll { it.id == id }
        clients.remove(id)
        ConnectionPreWarmer.get(context).stop(id)
        saveServers()
    }

    fun updateServer(profile: ServerProfile) {
        // An unknown id changes nothing and saves nothing.
        val idx = servers.indexOfFirst { it.id == profile.id }
        if (idx >= 0) {
            servers[idx] = profile
            // A new client is built because the edited profile may carry a different server
            // config.
            clients[profile.id] = IPTVClient(profile.toServerConfig())
            saveServers()
        }
    }

    fun hasServers(): Boolean = servers.isNotEmpty()

    // ═══ UNIFIED CATEGORIES ═══

    suspend fun getAllLiveCategories(): List<Category> = withContext(Dispatchers.IO) {
        // Keyed by display name, so the first server in list order that offers a name supplies
        // that Category, including its id; later servers with the same name add nothing. A server
        // that throws is logged and skipped, and the rest still contribute. M3U servers need a
        // full playlist parse just to list groups.
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            try {
                val cats = when (profile.type) {
                    ServerType.XTREAM_CODES -> client.xcGetLiveCategories()
                    ServerType.M3U -> client.m3uGetCategories(client.m3uParse())
                    else -> emptyList()
                }
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load categories from ${profile.name}: ${e.message}")
            }
        }
        // Hidden entries are matched by category name within the "live" kind, then the survivors
        // are sorted by name.
        val hidden = HiddenCategoriesManager.get(context).getHidden("live")
        allCats.values.filter { it.categoryName !in hidden }.sortedBy { it.categoryName }
    }

    /** Unfiltered versions: hidden categories are included. */
    suspend fun getAllLiveCategoriesUnfiltered(): List<Category> = withContext(Dispatchers.IO) {
        // Same merge as getAllLiveCategories, without the hidden-name filter, for screens that
        // must show everything.
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            try {
                val cats = when (profile.type) {
                    ServerType.XTREAM_CODES -> client.xcGetLiveCategories()
                    ServerType.M3U -> client.m3uGetCategories(client.m3uParse())
                    else -> emptyList()
                }
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load categories from ${profile.name}: ${e.message}")
            }
        }
        allCats.values.sortedBy { it.categoryName }
    }

    // ═══ SMART CHANNEL MERGING ═══

    suspend fun getAllLiveStreams(categoryName: String? = null): List<UnifiedChannel> = withContext(Dispatchers.IO) {
        // For each normalized name, the first stream found, by server order and then feed order,
        // fixes the name, EPG id, category and primary URL. Later matches only raise
        // providerCount, fill an empty icon and add a failover source. For example, "BBC One HD"
        // on server A and "BBC-One" on server B both become "bbcone": one channel with
        // providerCount 2 and A's URL as primary.
        val channelMap = mutableMapOf<String, UnifiedChannel>() // normalized name → channel
        channelProviders.clear()

        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            try {
                val rawStreams = when (profile.type) {
                    // Xtream category ids are per server, so each stream gets its category's name,
                    // which the merged categories and the filter below go by.
                    ServerType.XTREAM_CODES -> {
                        val names = runCatching { client.xcGetLiveCategories() }.getOrDefault(emptyList())
                            .associate { it.categoryId to it.categoryName }
                        client.xcGetLiveStreams().map { it.copy(categoryId = names[it.categoryId] ?: it.categoryId) }
                    }
                    // M3U entries have no ids, so the playlist index serves as both stream id and
                    // EPG id, and the group title serves as the category.
                    ServerType.M3U -> client.m3uParse().mapIndexed { i, e ->
                        LiveStream(
                            streamId = i.toString(),
                            name = e.title,
                            epgChannelId = i.toString(),
                            streamIcon = e.logo,
                            categoryId = e.group,
                            directSource = e.url
                        )
                    }
                    else -> emptyList()
                }

                for (stream in rawStreams) {
                    val normalized = normalizeChannelName(stream.name)
                    // A non-empty direct source wins, which covers every M3U entry; otherwise the
                    // client builds a URL from the stream id.
                    val streamUrl = if (stream.directSource.isNotEmpty()) stream.directSource
                        else client.xcGetLiveStreamUrl(stream.streamId)

                    // Copy-on-write, so failover can sort a channel's sources while a load adds.
                    channelProviders.getOrPut(normalized) { CopyOnWriteArrayList() }
                        .add(ChannelSource(profile.id, profile.name, streamUrl, stream.streamId, stream.name))

                    if (channelMap.containsKey(normalized)) {
                        val existing = channelMap[normalized]!!
                        channelMap[normalized] = existing.copy(
                            icon = existing.icon.ifEmpty { stream.streamIcon },
                            providerCount = existing.providerCount + 1
                        )
                    } else {
                        channelMap[normalized] = UnifiedChannel(
                            name = stream.name,
                            normalizedName = normalized,
                            icon = stream.streamIcon,
                            epgId = stream.epgChannelId,
                            categoryId = stream.categoryId,
                            providerCount = 1,
                            primaryUrl = streamUrl,
                            primaryStreamId = stream.streamId,
                            primaryServerId = profile.id
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load streams from ${profile.name}: ${e.message}")
            }
        }

        // Sorted by display name. Filtering happens after merging, so a channel matches only by
        // the category of its first source. A null name or "All" returns every channel.
        var result = channelMap.values.sortedBy { it.name }
        if (categoryName != null && categoryName != "All") {
            result = result.filter { it.categoryId == categoryName }
        }
        result
    }

    // ═══ VOD CATEGORIES ═══

    suspend fun getAllVodCategories(): List<Category> = withContext(Dispatchers.IO) {
        // Only Xtream Codes servers contribute. Names are deduplicated with the first server
        // winning, as for live categories, and hidden "vod" names are removed.
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            try {
                val cats = client.xcGetVodCategories()
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load VOD categories from ${profile.name}: ${e.message}")
            }
        }
        val hidden = HiddenCategoriesManager.get(context).getHidden("vod")
        allCats.values.filter { it.categoryName !in hidden }.sortedBy { it.categoryName }
    }

    /**
     * VOD merge without the hidden-name filter.
     */
    suspend fun getAllVodCategoriesUnfiltered(): List<Category> = withContext(Dispatchers.IO) {
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            try {
                val cats = client.xcGetVodCategories()
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load VOD categories from ${profile.name}: ${e.message}")
            }
        }
        allCats.values.sortedBy { it.categoryName }
    }

    // ═══ SERIES CATEGORIES ═══

    suspend fun getAllSeriesCategories(): List<Category> = withContext(Dispatchers.IO) {
        // Same rules as getAllVodCategories, using series categories and the "series" hidden set.
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            try {
                val cats = client.xcGetSeriesCategories()
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load series categories from ${profile.name}: ${e.message}")
            }
        }
        val hidden = HiddenCategoriesManager.get(context).getHidden("series")
        allCats.values.filter { it.categoryName !in hidden }.sortedBy { it.categoryName }
    }

    /**
     * Series merge without the hidden-name filter.
     */
    suspend fun getAllSeriesCategoriesUnfiltered(): List<Category> = withContext(Dispatchers.IO) {
        val allCats = mutableMapOf<String, Category>()
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            try {
                val cats = client.xcGetSeriesCategories()
                for (cat in cats) {
                    if (!allCats.containsKey(cat.categoryName)) {
                        allCats[cat.categoryName] = cat
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load series categories from ${profile.name}: ${e.message}")
            }
        }
        allCats.values.sortedBy { it.categoryName }
    }

    // ═══ FAILOVER ═══

    fun getFailoverUrls(channelName: String): List<ChannelSource> {
        // Returns an empty list until getAllLiveStreams has seen this channel. Sources are ranked
        // by local failure count plus 1000 when the Hive Mind reporter marks that source degraded.
        // For example, a source with 3 local failures and no degradation (score 3) sorts before
        // one with 0 failures that is degraded (score 1000). sortedBy is stable, so equal scores
        // keep server order.
        val normalized = normalizeChannelName(channelName)
        val providers = channelProviders[normalized] ?: return emptyList()
        val failures = providerHealth[normalized] ?: emptyMap()

        // Sort by failure count (least failures first = healthiest)
        // Also factor in Hive Mind degradation data
        val hiveMind = HiveMindReporter.get(context)
        return providers.sortedBy { source ->
            val localFail = failures[source.serverId] ?: 0
            val hiveFail = if (hiveMind.isDegraded(channelName, source.serverId)) 1000 else 0
            localFail + hiveFail
        }
    }

    /**
     * Each call adds one to the count for this channel and server, starting from 1, and also sends
     * a "stream_failed" report.
     */
    fun reportFailure(channelName: String, serverId: String) {
        val normalized = normalizeChannelName(channelName)
        providerHealth.getOrPut(normalized) { mutableMapOf() }
            .merge(serverId, 1) { old, new -> old + new }

        Log.d(TAG, "Stream failure reported for $channelName on server $serverId (total: ${providerHealth[normalized]?.get(serverId)})")

        // Report to Hive Mind
        val serverName = servers.find { it.id == serverId }?.name ?: serverId
        HiveMindReporter.get(context).reportIssue(channelName, serverId, serverName, "stream_failed")
    }

    /**
     * Lowers the count by one with a floor of zero: 2 becomes 1, and 0 stays 0. Some successes can
     * therefore offset earlier failures.
     */
    fun reportSuccess(channelName: String, serverId: String) {
        val normalized = normalizeChannelName(channelName)
        val health = providerHealth.getOrPut(normalized) { mutableMapOf() }
        health[serverId] = maxOf(0, (health[serverId] ?: 0) - 1)
    }

    // ═══ EPG ═══

    suspend fun getShortEpg(streamId: String, serverId: String): EpgResponse? {
        // An unknown server id or any exception from the client gives null, so callers treat both
        // as "no EPG".
        val client = clients[serverId] ?: return null
        return try {
            client.xcGetShortEpg(streamId, 2)
        } catch (_: Exception) { null }
    }

    /**
     * Like getShortEpg, returns null both for an unknown server and when building the URL throws.
     */
    fun getCatchupUrl(streamId: String, serverId: String, startTime: Long, duration: Int): String? {
        val client = clients[serverId] ?: return null
        return try { client.xcGetCatchupUrl(streamId, startTime, duration) }
        catch (_: Exception) { null }
    }

    // ═══ VOD / SERIES PLAYBACK ═══

    suspend fun getSeriesInfo(seriesId: String): SeriesInfo? {
        // Tries Xtream Codes servers in list order and returns the first answer that does not
        // throw. Null means no such server exists or every one failed.
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            try {
                return client.xcGetSeriesInfo(seriesId)
            } catch (_: Exception) { continue }
        }
        return null
    }

    /**
     * Unlike getSeriesInfo, there is no fallback here: the URL always comes from the first Xtream
     * server with a client, whatever server the episode came from.
     */
    fun getSeriesStreamUrl(episodeId: String, extension: String): String? {
        // Use the first Xtream Codes server that has a client
        for (profile in servers) {
            val client = clients[profile.id] ?: continue
            if (profile.type != ServerType.XTREAM_CODES) continue
            return client.xcGetSeriesStreamUrl(episodeId, extension)
        }
        return null
    }

    // ═══ UTILITIES ═══

    private fun normalizeChannelName(name: String): String {
        // Lowercases, removes one trailing quality or "+1" tag, then drops every character except
        // a–z and 0–9. For example, "Sky Sports FHD" becomes "skysports". Only one tag at the very
        // end is removed, so "News 4K HD" keeps "4k" and becomes "news4k".
        return name.lowercase()
            .replace(Regex("\\s*(hd|sd|fhd|uhd|4k|hevc|h265|h\\.265|\\+1)\\s*$"), "")
            .replace(Regex("[^a-z0-9]"), "")
            .trim()
    }
}
