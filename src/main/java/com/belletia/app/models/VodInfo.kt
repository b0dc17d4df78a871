/*
 * Gson models of a movie's details; releasedate, movie_image and backdrop_path are renamed onto
 * Kotlin fields.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

/**
 * get_vod_info: the movie's details sit under "info".
 */
data class VodInfo(
    val info: VodInfoDetails? = null
)

data class VodInfoDetails(
    val name: String = "",
    @SerializedName("releasedate")   val releaseDate: String = "",
    val rating: String = "",
    val duration: String = "",
    val genre: String = "",
    val plot: String = "",
    val director: String = "",
    val cast: String = "",
    @SerializedName("movie_image")   val cover: String = "",
    @SerializedName("backdrop_path") val backdropPath: List<String> = emptyList()
) {
    /**
     * First backdrop path, or an empty string when the list is empty.
     */
    val backdrop: String get() = backdropPath.firstOrNull() ?: ""
}
