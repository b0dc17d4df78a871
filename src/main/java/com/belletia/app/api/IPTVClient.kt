/*
 * Connects to one IPTV server of the kind named by config.type (Xtream Codes, M3U playlist, OTR
 * panel or the "ez" API) and turns its replies into the app's model objects. Each request is built
 * from the trimmed server URL and percent-encoded credentials, then sent on the IO dispatcher
 * through one shared OkHttp client. JSON is read with a Gson that drops null members of model
 * objects first. Playback, series and catch-up URLs are built as strings with no network call.
 * login dispatches on the server type and reports any failure as false; for OTR it calls
 * otrAddDevice and then otrLogin, which store the device id and tokens in this instance's fields.
 */
package com.belletia.app.api

import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.belletia.app.models.Category
import com.belletia.app.models.EpgResponse
import com.belletia.app.models.LiveStream
import com.belletia.app.models.M3UItem
import com.belletia.app.models.OTRDeviceOS
import com.belletia.app.models.OTRDeviceResponse
import com.belletia.app.models.OTRLoginRequest
import com.belletia.app.models.OTRLoginResponse
import com.belletia.app.models.OTRProject
import com.belletia.app.models.Series
import com.belletia.app.models.SeriesInfo
import com.belletia.app.models.ServerConfig
import com.belletia.app.models.ServerType
import com.belletia.app.models.VodInfo
import com.belletia.app.models.VodStream
import com.belletia.app.models.XCLoginResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl, user and pass are getters, so they are worked out again from config each time a URL is
 * built.
 */
class IPTVClient(private val config: ServerConfig) {
    /**
     * Providers write null for a value they lack, e.g. "stream_icon":null. The null members of a
     * model's JSON object are dropped before it is read, so each such field keeps its model's
     * default instead of a null that its non-null type never allows.
     */
    private val gson = GsonBuilder().registerTypeAdapterFactory(object : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            // Only classes in the same package as Category get the null-stripping adapter.
            // Returning null for List, String and other types leaves them to Gson's normal
            // adapters, but the elements of a List<Category> still come through here.
            if (type.rawType.`package` != Category::class.java.`package`) return null
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
            // otherwise use. Asking for gson.getAdapter(type) here would return this adapter
            // again.
            val delegate = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
                override fun read(reader: JsonReader): T {
                    // The whole value is read into a tree first, because members can only be
                    // removed before the delegate binds fields. Only object members are removed;
                    // arrays and primitives pass through unchanged.
                    val tree = JsonParser.parseReader(reader)
                    if (tree.isJsonObject) tree.asJsonObject.entrySet().removeIf { it.value.isJsonNull }
                    return delegate.fromJsonTree(tree)
                }
            }
        }
    }).create()
    /**
     * Connect and write wait up to 30 s and each read up to 60 s, since catalogue lists can be
     * large. The client is internal, so other code in the module can reuse its connection pool.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val baseUrl: String get() = config.serverUrl.trimEnd('/')

    /**
     * Credentials percent-encoded for a query or a path, so a password with "&", "#", "+" or a
     * space reaches the server as typed.
     */
    private val user: String get() = Uri.encode(config.username)
    private val pass: String get() = Uri.encode(config.password)

    // ============ HTTP UTIL ============
    private suspend fun getString(url: String): String = withContext(Dispatchers.IO) {
        // execute blocks until the reply arrives, which is why the call runs inside
        // withContext(Dispatchers.IO). use closes the response on every path, including the
        // throws.
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use {
            // A non-2xx status throws with its code and message, so callers never parse an error
            // page as JSON.
            if (!it.isSuccessful) throw Exception("HTTP ${it.code}: ${it.message}")
            it.body?.string() ?: throw Exception("Empty response")
        }
    }

    /**
     * The user and pass parameters hide the encoded properties of the same names. Callers pass the
     * raw config values, because Basic auth base64-encodes them and percent-encoding would change
     * the password. The header is added only when both are given.
     */
    private suspend fun postJson(url: String, json: String, user: String? = null, pass: String? = null): String = withContext(Dispatchers.IO) {
        val body = json.toRequestBody("application/json".toMediaType())
        val builder = Request.Builder().url(url).post(body)
        if (user != null && pass != null) builder.header("Authorization", Credentials.basic(user, pass))
        client.newCall(builder.build()).execute().use {
            if (!it.isSuccessful) throw Exception("HTTP ${it.code}: ${it.message}")
            it.body?.string() ?: throw Exception("Empty response")
        }
    }

    // ========== XTREAM CODES API ==========
    private fun xcUrl(action: String? = null): String {
        // With no action this is the login request. Every other action reuses this query and
        // appends "&action=..." and its own parameters.
        val base = "$baseUrl/player_api.php?username=$user&password=$pass"
        return if (action != null) "$base&action=$action" else base
    }

    suspend fun xcLogin(): XCLoginResponse {
        val json = getString(xcUrl())
        return gson.fromJson(json, XCLoginResponse::class.java)
    }

    suspend fun xcGetLiveCategories(): List<Category> {
        val json = getString(xcUrl("get_live_categories"))
        return gson.fromJson(json, object : TypeToken<List<Category>>() {}.type)
    }

    suspend fun xcGetVodCategories(): List<Category> {
        val json = getString(xcUrl("get_vod_categories"))
        return gson.fromJson(json, object : TypeToken<List<Category>>() {}.type)
    }

    suspend fun xcGetSeriesCategories(): List<Category> {
        val json = getString(xcUrl("get_series_categories"))
        return gson.fromJson(json, object : TypeToken<List<Category>>() {}.type)
    }

    suspend fun xcGetLiveStreams(categoryId: String? = null): List<LiveStream> {
        // A null categoryId asks for every live stream; otherwise the id is added as a query
        // parameter.
        val url = if (categoryId != null) "${xcUrl("get_live_streams")}&category_id=$categoryId"
                  else xcUrl("get_live_streams")
        val json = getString(url)
        return gson.fromJson(json, object : TypeToken<List<LiveStream>>() {}.type)
    }

    suspend fun xcGetVodStreams(categoryId: String? = null): List<VodStream> {
        val url = if (categoryId != null) "${xcUrl("get_vod_streams")}&category_id=$categoryId"
                  else xcUrl("get_vod_streams")
        val json = getString(url)
        return gson.fromJson(json, object : TypeToken<List<VodStream>>() {}.type)
    }

    suspend fun xcGetSeries(categoryId: String? = null): List<Series> {
        val url = if (categoryId != null) "${xcUrl("get_series")}&category_id=$categoryId"
                  else xcUrl("get_series")
        val json = getString(url)
        return gson.fromJson(json, object : TypeToken<List<Series>>() {}.type)
    }

    suspend fun xcGetSeriesInfo(seriesId: String): SeriesInfo {
        val url = "${xcUrl("get_series_info")}&series_id=$seriesId"
        val json = getString(url)
        return gson.fromJson(json, SeriesInfo::class.java)
    }

    /**
     * limit sets how many upcoming EPG entries are requested, 4 unless given.
     */
    suspend fun xcGetShortEpg(streamId: String, limit: Int = 4): EpgResponse {
        val url = "${xcUrl("get_short_epg")}&stream_id=$streamId&limit=$limit"
        val json = getString(url)
        return gson.fromJson(json, EpgResponse::class.java)
    }

    /**
     * Unlike the other Xtream calls, an HTTP or parse failure here comes back as null rather than
     * being thrown.
     */
    suspend fun xcGetVodInfo(streamId: String): VodInfo? {
        return try {
            val json = getString("${xcUrl("get_vod_info")}&vod_id=$streamId")
            gson.fromJson(json, VodInfo::class.java)
        } catch (e: Exception) { null }
    }

    /**
     * For example, stream 42 with the default format gives "<base>/live/<user>/<pass>/42.ts". The
     * credentials in the path are percent-encoded by the user and pass getters.
     */
    fun xcGetLiveStreamUrl(streamId: String, format: String = "ts"): String {
        return "$baseUrl/live/$user/$pass/$streamId.$format"
    }

    fun xcGetVodStreamUrl(streamId: String, extension: String): String {
        return "$baseUrl/movie/$user/$pass/$streamId.$extension"
    }

    fun xcGetSeriesStreamUrl(episodeId: String, extension: String): String {
        return "$baseUrl/series/$user/$pass/$episodeId.$extension"
    }

    fun xcGetCatchupUrl(streamId: String, startTime: Long, duration: Int): String {
        // The path order is duration, then start time, then stream id; startTime is in epoch
        // seconds, as the EPG gives it, and goes into the path as the local "yyyy-MM-dd:HH-mm".
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startTime * 1000))
        return "$baseUrl/timeshift/$user/$pass/$duration/$start/$streamId.ts"
    }

    /**
     * startTime and endTime go into the query exactly as given. Unlike xcGetCatchupUrl, no date
     * formatting is done here.
     */
    fun xcGetCatchupRangeUrl(streamId: String, startTime: String, endTime: String): String {
        return "$baseUrl/streaming/timeshift.php?username=$user&password=$pass&stream=$streamId&start=$startTime&end=$endTime"
    }

    // ========== M3U PLAYLIST ==========
    suspend fun m3uParse(): List<M3UItem> = withContext(Dispatchers.IO) {
        // The playlist is a line-based text format. An item is an #EXTINF line followed by the
        // first later line that does not start with "#".
        val items = mutableListOf<M3UItem>()
        // config is already the M3U playlist URL itself
        val url = config.serverUrl

        val content = getString(url)
        val lines = content.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            // Any line that does not start with #EXTINF is skipped by the i++ at the end of the
            // loop. This covers the #EXTM3U header and URLs that have no #EXTINF before them.
            if (line.startsWith("#EXTINF:")) {
                // The title is whatever follows the first comma outside quotes, so "#EXTINF:-1
                // group-title="A, B",News, Live" yields the title "News, Live".
                val title = (Regex("^(?:[^\",]|\"[^\"]*\")*,(.*)$").find(line)?.groupValues?.get(1)
                    ?: line.substringAfterLast(",")).trim()
                var streamUrl = ""
                val logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                // Items with no group-title attribute go under "Uncategorized", and tvg-name falls
                // back to the title. A missing logo or tvg-id becomes "".
                val group = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: "Uncategorized"
                val tvgId = Regex("tvg-id=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                val tvgName = Regex("tvg-name=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: title
                // Lines such as #EXTVLCOPT between #EXTINF and the URL are skipped. A blank line
                // does not start with "#", so it stops the skip and becomes an empty URL, and the
                // item is dropped.
                i++
                while (i < lines.size && lines[i].trim().startsWith("#")) i++
                if (i < lines.size) streamUrl = lines[i].trim()
                if (streamUrl.isNotEmpty()) items.add(M3UItem(title, streamUrl, logo, group, tvgId, tvgName))
            }
            // After an item, i points at its URL line, so this step moves past it and the URL is
            // not read again as a new line.
            i++
        }
        items
    }

    /**
     * Ids are positions in order of first appearance. For example, groups [News, Sports, News]
     * give ("0", News) and ("1", Sports), so an id matches its group only while the item order
     * stays the same.
     */
    fun m3uGetCategories(items: List<M3UItem>): List<Category> {
        return items.map { it.group }.distinct().mapIndexed { index, group ->
            Category(index.toString(), group)
        }
    }

    /**
     * streamId and num count from 0 within this group alone, so ids repeat across groups.
     * categoryId is the group name, not the numeric id from m3uGetCategories. The playable address
     * is carried in directSource.
     */
    fun m3uGetStreamsByGroup(items: List<M3UItem>, group: String): List<LiveStream> {
        return items.filter { it.group == group }.mapIndexed { index, item ->
            LiveStream(
                num = index,
                name = item.title,
                streamId = index.toString(),
                streamIcon = item.logo,
                epgChannelId = item.tvgId,
                categoryId = group,
                directSource = item.url
            )
        }
    }

    // ========== OTR API ==========
    private var otrAccessToken: String? = null
    /**
     * Set only by otrLogin and replaced on each call, together with the access token.
     */
    private var otrRefreshToken: String? = null
    private var otrDeviceId: String? = null

    suspend fun otrAddDevice(deviceName: String): String {
        val json = gson.toJson(mapOf("name" to deviceName))
        // Device registration authenticates with Basic auth using the raw config credentials.
        val result = postJson("$baseUrl/panel_pro/api/client/devices/add", json, config.username, config.password)
        val resp = gson.fromJson(result, OTRDeviceResponse::class.java)
        val deviceId = resp.data?.device?.id
        // If data, device or id is missing, this throws and the earlier otrDeviceId is kept. The
        // id is stored only when present.
        otrDeviceId = deviceId ?: throw Exception("No device ID returned")
        return deviceId
    }

    suspend fun otrLogin(deviceId: String): OTRLoginResponse {
        val androidVersion = Build.VERSION.RELEASE
        // os.arch is a JVM system property and can be missing, so "unknown" is sent instead.
        val arch = System.getProperty("os.arch") ?: "unknown"
        val request = OTRLoginRequest(
            deviceId = deviceId,
            os = OTRDeviceOS(release = androidVersion, arch = arch),
            project = OTRProject(name = "BelleTia", version = "1.0")
        )
        val result = postJson(
            "$baseUrl/panel_pro/api/client/login",
            gson.toJson(request),
            config.username, config.password
        )
        val resp = gson.fromJson(result, OTRLoginResponse::class.java)
        // A reply with no data sets both tokens to null, clearing any from an earlier login.
        otrAccessToken = resp.data?.accessToken
        otrRefreshToken = resp.data?.refreshToken
        return resp
    }

    /**
     * The ez calls return the raw response body without parsing it; callers must read the format
     * themselves.
     */
    suspend fun ezLogin(): String {
        val params = "?action=login&user=$user&pass=$pass"
        return getString("$baseUrl/api$params")
    }

    suspend fun ezGetChannels(): String {
        val params = "?action=get_channels&user=$user&pass=$pass"
        return getString("$baseUrl/api$params")
    }

    suspend fun ezGetVod(): String {
        val params = "?action=get_vod&user=$user&pass=$pass"
        return getString("$baseUrl/api$params")
    }

    suspend fun login(): Boolean {
        try {
            when (config.type) {
                ServerType.XTREAM_CODES -> {
                    val resp = xcLogin()
                    // Login succeeds only when auth is the string "1" and status is exactly
                    // "Active". A missing userInfo gives false.
                    return resp.userInfo?.auth == "1" && resp.userInfo.status == "Active"
                }
                ServerType.M3U -> {
                    // The whole playlist is downloaded and parsed just to check that at least one
                    // item has a URL. The items are then thrown away.
                    val items = m3uParse()
                    return items.isNotEmpty()
                }
                ServerType.OTR -> {
                    // Each OTR login registers a new device named "belletia-" plus the device
                    // model, then logs in with the id that comes back.
                    val deviceId = otrAddDevice("belletia-${Build.MODEL}")
                    val resp = otrLogin(deviceId)
                    return resp.data?.accessToken != null
                }
                ServerType.EZSERVER -> {
                    val result = ezLogin()
                    // The body counts as a success if it contains "success" anywhere, in any
                    // letter case.
                    return result.contains("success", ignoreCase = true)
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so this catch must come first.
            // That way cancellation reaches the coroutine instead of turning into false.
            throw e
        } catch (e: Exception) {
            // Any other exception, including HTTP errors and parse failures, is printed and
            // reported as a failed login rather than thrown; a cancelled caller is let through.
            e.printStackTrace()
            return false
        }
    }
}
