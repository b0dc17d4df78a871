/*
 * Holds a fixed catalogue of internet radio streams, grouped under genre ids and built in code
 * rather than loaded from storage or the network. getGenres gives the genre categories in display
 * order. getStations maps one category id to its stations, getAllStations walks the genres and
 * joins each genre's stations, and searchStations filters that joined list. No state is kept
 * between calls and every call builds fresh lists, so callers may use them in any order. The only
 * link between the genre list and the station table is that the id strings must match exactly.
 */
package com.belletia.app.utils

import com.belletia.app.models.Category

/**
 * Built-in online radio stations, grouped by genre.
 */
object RadioManager {

    /**
     * One playable stream. genre is a free-text label that search matches against, not the
     * category id, and it often differs from the category title: stations under "radio_pop" carry
     * "Pop" while the category reads "Pop Hits". None of the entries below pass logo or country,
     * so every built-in station keeps the default value for both.
     */
    data class RadioStation(
        val name: String,
        val url: String,
        val genre: String,
        val logo: String = "",
        val country: String = "US"
    )

    /**
     * Genre categories in display order. The first argument is the id that getStations switches on
     * and the second is the title. A new genre needs a matching branch in getStations; without one
     * it is listed but has no stations, because the lookup falls through to the else branch. This
     * order also fixes the order of getAllStations, and so the order of search results.
     */
    fun getGenres(): List<Category> = listOf(
        Category("radio_hiphop",    "Hip Hop & R&B"),
        Category("radio_pop",       "Pop Hits"),
        Category("radio_rock",      "Rock"),
        Category("radio_country",   "Country"),
        Category("radio_edm",       "EDM & Dance"),
        Category("radio_jazz",      "Jazz & Blues"),
        Category("radio_classical", "Classical"),
        Category("radio_latin",     "Latin"),
        Category("radio_reggae",    "Reggae"),
        Category("radio_lofi",      "Lo-Fi & Chill"),
        Category("radio_news",      "News & Talk"),
        Category("radio_sports",    "Sports Radio"),
        Category("radio_80s",       "80s Hits"),
        Category("radio_90s",       "90s Hits"),
        Category("radio_2000s",     "2000s Hits"),
        Category("radio_mix",       "Top 40 / Mix")
    )

    /**
     * Finds stations by exact, case-sensitive id. An id that is not listed here, or one with
     * different casing such as "Radio_Pop", yields an empty list rather than an error. Some stream
     * URLs appear in more than one branch: the same chillout stream is listed under EDM and under
     * Lo-Fi, and the same 80s stream under Pop and 80s. Combined results can therefore hold one
     * URL several times under different names and genre labels. The url values mix direct stream
     * addresses with .m3u8 playlists, so whatever plays them receives both kinds.
     */
    fun getStations(genreId: String): List<RadioStation> = when (genreId) {
        "radio_hiphop" -> listOf(
            RadioStation("Hot 108 Jamz",       "http://listen.radionomy.com/hot108jamz",           "Hip Hop & R&B"),
            RadioStation("181.fm Hip Hop",     "http://listen.181fm.com/181-hiphop_128k.mp3",      "Hip Hop & R&B"),
            RadioStation("WQHT Hot 97",        "https://stream.revma.ihrhls.com/zc1465/hls.m3u8",  "Hip Hop & R&B"),
            RadioStation("Power 106 LA",       "https://stream.revma.ihrhls.com/zc2629/hls.m3u8",  "Hip Hop & R&B"),
            RadioStation("181.fm Old School",  "http://listen.181fm.com/181-oldschool_128k.mp3",   "Hip Hop & R&B"),
            RadioStation("FluxFM Hip Hop",     "http://streams.fluxfm.de/hiphop/mp3-320/audio/",   "Hip Hop & R&B"),
            RadioStation("RnB Hits Radio",     "http://listen.radionomy.com/rnb-hits",             "Hip Hop & R&B")
        )

        "radio_pop" -> listOf(
            RadioStation("181.fm Pop",         "http://listen.181fm.com/181-beat_128k.mp3",        "Pop"),
            RadioStation("Kiss FM",            "http://topradio-stream31.radiohost.de/topradio_mp3-192", "Pop"),
            RadioStation("Virgin Radio",       "http://icecast.unitedradio.it/Virgin.mp3",         "Pop"),
            RadioStation("NRJ Hits",           "http://cdn.nrjaudio.fm/audio1/fr/30001/mp3_128.mp3","Pop"),
            RadioStation("Europa Plus",        "http://ep128.hostingradio.ru:8030/ep128",          "Pop"),
            RadioStation("181.fm Awesome 80s", "http://listen.181fm.com/181-awesome80s_128k.mp3",  "Pop"),
            RadioStation("Top Hits Radio",     "http://listen.radionomy.com/top-hits-radio",       "Pop")
        )

        "radio_rock" -> listOf(
            RadioStation("181.fm Rock",          "http://listen.181fm.com/181-hardrock_128k.mp3",   "Rock"),
            RadioStation("Classic Rock Florida", "http://198.58.98.83:8258/stream",                 "Rock"),
            RadioStation("181.fm Classic Rock",  "http://listen.181fm.com/181-classicrock_128k.mp3","Rock"),
            RadioStation("Rock Antenne",         "http://mp3channels.webradio.antenne.de/rockantenne","Rock"),
            RadioStation("181.fm Metal",         "http://listen.181fm.com/181-metal_128k.mp3",      "Rock"),
            RadioStation("Classic Rock 109",     "http://listen.radionomy.com/classic-rock-109",    "Rock"),
            RadioStation("181.fm Punk",          "http://listen.181fm.com/181-punk_128k.mp3",       "Rock")
        )

        "radio_country" -> listOf(
            RadioStation("181.fm Country",     "http://listen.181fm.com/181-country_128k.mp3",      "Country"),
            RadioStation("181.fm Highway",     "http://listen.181fm.com/181-highway_128k.mp3",      "Country"),
            RadioStation("Nashville FM",       "http://listen.radionomy.com/nashvillefm",           "Country"),
            RadioStation("181.fm Kickin Country", "http://listen.181fm.com/181-kickincountry_128k.mp3", "Country"),
            RadioStation("Big R Country",      "http://107.155.111.210:8146/stream",                "Country"),
            RadioStation("Country Roads",      "http://listen.radionomy.com/country-roads",         "Country")
        )

        "radio_edm" -> listOf(
            RadioStation("DI.FM Trance",       "http://prem1.di.fm/trance?type=.mp3",              "EDM"),
            RadioStation("181.fm Energy",      "http://listen.181fm.com/181-energy93_128k.mp3",    "EDM"),
            RadioStation("DI.FM House",        "http://prem1.di.fm/house?type=.mp3",               "EDM"),
            RadioStation("181.fm Chillout",    "http://listen.181fm.com/181-chillout_128k.mp3",    "EDM"),
            RadioStation("Frisky Radio",       "https://stream.friskyradio.com/frisky_mp3_hi",     "EDM"),
            RadioStation("181.fm Techno",      "http://listen.181fm.com/181-techno_128k.mp3",      "EDM"),
            RadioStation("DFM Dance",          "http://dfm-dfm.hostingradio.ru/dfm96.aacp",        "EDM")
        )

        "radio_jazz" -> listOf(
            RadioStation("181.fm Jazz",       "http://listen.181fm.com/181-bebop_128k.mp3",      "Jazz"),
            RadioStation("Smooth Jazz CD101.9","http://listen.radionomy.com/smoothjazzcd1019",   "Jazz"),
            RadioStation("Jazz Radio",        "http://jazz-wr04.ice.infomaniak.ch/jazz-wr04-128.mp3", "Jazz"),
            RadioStation("181.fm Smooth Jazz","http://listen.181fm.com/181-smoothjazz_128k.mp3", "Jazz"),
            RadioStation("Blues Radio",       "http://listen.radionomy.com/abc-blues",           "Jazz"),
            RadioStation("WBGO Jazz",         "http://wbgo.streamguys.net/wbgo128",              "Jazz")
        )

        "radio_classical" -> listOf(
            RadioStation("181.fm Classical",      "http://listen.181fm.com/181-classical_128k.mp3",   "Classical"),
            RadioStation("Venice Classic Radio",  "http://174.36.206.197:8000/stream",               "Classical"),
            RadioStation("Classic FM",            "http://media-ice.musicradio.com/ClassicFMMP3",    "Classical"),
            RadioStation("Radio Swiss Classic",   "http://stream.srg-ssr.ch/m/rsc_de/mp3_128",      "Classical"),
            RadioStation("WQXR Classical",        "http://stream.wqxr.org/wqxr",                     "Classical")
        )

        "radio_reggae" -> listOf(
            RadioStation("181.fm Reggae",         "http://listen.181fm.com/181-reggae_128k.mp3",     "Reggae"),
            RadioStation("Roots Legacy Radio",     "http://listen.radionomy.com/rootslegacy",         "Reggae"),
            RadioStation("Reggae4Us",              "http://listen.radionomy.com/reggae4us",           "Reggae"),
            RadioStation("Jammin Reggae",          "http://listen.radionomy.com/jamminreggae",        "Reggae")
        )

        "radio_latin" -> listOf(
            RadioStation("181.fm Salsa",          "http://listen.181fm.com/181-salsa_128k.mp3",      "Latin"),
            RadioStation("Reggaeton Radio",       "http://listen.radionomy.com/reggaetonradio",      "Latin"),
            RadioStation("La Mega 97.9",          "http://stream.revma.ihrhls.com/zc2481/hls.m3u8",  "Latin"),
            RadioStation("Radio Latina",          "http://radiolatina.ice.infomaniak.ch/radiolatina-high.mp3", "Latin"),
            RadioStation("Fiesta FM",             "http://listen.radionomy.com/fiestafm",            "Latin")
        )

        "radio_lofi" -> listOf(
            RadioStation("Lofi Girl Radio",        "http://listen.radionomy.com/lofigirl",            "Lo-Fi"),
            RadioStation("Chillhop Radio",         "http://streams.fluxfm.de/Chillhop/mp3-320/audio/","Lo-Fi"),
            RadioStation("181.fm Chill Out",       "http://listen.181fm.com/181-chillout_128k.mp3",   "Lo-Fi"),
            RadioStation("SomaFM Groove Salad",    "http://ice1.somafm.com/groovesalad-128-mp3",      "Lo-Fi"),
            RadioStation("SomaFM Drone Zone",      "http://ice1.somafm.com/dronezone-128-mp3",        "Lo-Fi"),
            RadioStation("SomaFM DEF CON",         "http://ice1.somafm.com/defcon-128-mp3",           "Lo-Fi")
        )

        "radio_news" -> listOf(
            RadioStation("NPR News",              "https://npr-ice.streamguys1.com/live.mp3",         "News"),
            RadioStation("BBC World Service",     "http://stream.live.vc.bbcmedia.co.uk/bbc_world_service","News"),
            RadioStation("CNN Radio",             "http://tunein.streamguys1.com/cnn",                "News"),
            RadioStation("Fox News Radio",        "http://stream.revma.ihrhls.com/zc5765/hls.m3u8",   "News"),
            RadioStation("Bloomberg Radio",       "https://stream.revma.ihrhls.com/zc5765/hls.m3u8",  "News")
        )

        "radio_sports" -> listOf(
            RadioStation("ESPN Radio",            "http://stream.revma.ihrhls.com/zc5765/hls.m3u8",   "Sports"),
            RadioStation("Fox Sports Radio",      "http://stream.revma.ihrhls.com/zc4735/hls.m3u8",   "Sports"),
            RadioStation("CBS Sports Radio",      "http://stream.revma.ihrhls.com/zc4869/hls.m3u8",   "Sports"),
            RadioStation("SportsMap Radio",       "http://listen.radionomy.com/sportsmapradio",       "Sports")
        )

        "radio_80s" -> listOf(
            RadioStation("181.fm 80s",            "http://listen.181fm.com/181-awesome80s_128k.mp3",   "80s"),
            RadioStation("80s80s Radio",          "https://streams.80s80s.de/web/mp3-192/streams.80s80s.de/", "80s"),
            RadioStation("Absolutely 80s",        "http://listen.radionomy.com/absolutely80s",         "80s"),
            RadioStation("Big 80s Station",       "http://listen.radionomy.com/the-big-80s-station",   "80s")
        )

        "radio_90s" -> listOf(
            RadioStation("181.fm 90s",            "http://listen.181fm.com/181-90s_128k.mp3",         "90s"),
            RadioStation("Radio Nostalgia 90",    "http://listen.radionomy.com/radionostalgia90",     "90s"),
            RadioStation("90s Hits Radio",        "http://listen.radionomy.com/90s-hits",             "90s"),
            RadioStation("Hits 90s",              "http://listen.radionomy.com/hits-90s",             "90s")
        )

        "radio_2000s" -> listOf(
            RadioStation("181.fm 2000s",          "http://listen.181fm.com/181-2000s_128k.mp3",        "2000s"),
            RadioStation("2000s Hits",            "http://listen.radionomy.com/2000s-hits",            "2000s"),
            RadioStation("Hits 2000",             "http://listen.radionomy.com/hits-2000",             "2000s")
        )

        "radio_mix" -> listOf(
            RadioStation("181.fm Power 181",      "http://listen.181fm.com/181-power_128k.mp3",       "Mix"),
            RadioStation("181.fm The Mix",        "http://listen.181fm.com/181-themix_128k.mp3",       "Mix"),
            RadioStation("Top 40 Radio",          "http://listen.radionomy.com/top40radio",            "Mix"),
            RadioStation("Hit Radio FFH",         "https://streams.ffh.de/radioffh/mp3/hqlivestream.mp3", "Mix"),
            RadioStation("Energy Radio",          "http://listen.radionomy.com/energy-radio",          "Mix")
        )

        else -> emptyList()
    }

    /** Stations of every genre, in genre order */
    fun getAllStations(): List<RadioStation> =
        getGenres().flatMap { getStations(it.categoryId) }

    /**
     * Case-insensitive substring search over each station's name and its genre label, never the
     * category title. For example, "hits" matches "Top Hits Radio" by its name. It does not match
     * "Virgin Radio" in the same genre, because that station's label is "Pop", not "Pop Hits".
     * Likewise "top 40" finds "Top 40 Radio" by name but not the other stations under "radio_mix",
     * whose label is just "Mix". An empty query returns every station, since every string contains
     * the empty string. Results keep the order of getAllStations and are not de-duplicated.
     */
    fun searchStations(query: String): List<RadioStation> {
        // Kotlin's lowercase() uses the invariant root locale, so the same query matches the same
        // stations whatever the device language is. The query is lowercased once here rather than
        // inside the filter.
        val q = query.lowercase()
        // The full catalogue is rebuilt from getGenres and getStations on every search, so changes
        // to either function show up in results with no cache to clear.
        return getAllStations().filter {
            // A match on either field is enough. A station whose name and label both match still
            // appears only once, because filter tests each element a single time. Separate entries
            // sharing a URL can each match, though: "181" returns both "181.fm Chillout" under EDM
            // and "181.fm Chill Out" under Lo-Fi, which point at the same stream.
            it.name.lowercase().contains(q) || it.genre.lowercase().contains(q)
        }
    }
}
