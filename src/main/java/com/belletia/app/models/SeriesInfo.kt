/*
 * Gson models of a series' episodes: each has an id, number, title, an optional info holding its
 * duration, and a container extension that defaults to mp4.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

/**
 * get_series_info: episodes keyed by season number.
 */
data class SeriesInfo(
    val episodes: Map<String, List<Episode>> = emptyMap()
)

data class Episode(
    val id: String = "",
    @SerializedName("episode_num")         val episodeNum: String = "",
    val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    val info: EpisodeInfo? = null
)

data class EpisodeInfo(
    val duration: String = ""
)
