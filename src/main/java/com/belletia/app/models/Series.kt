/*
 * Gson model of one series entry: its name, its cover and ids read from series_id and category_id.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

data class Series(
    val name: String = "",
    @SerializedName("series_id")   val seriesId: String = "",
    val cover: String = "",
    @SerializedName("category_id") val categoryId: String = ""
)
