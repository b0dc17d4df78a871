/*
 * Gson model of one movie entry: name, ids, icon, rating and category, plus an optional direct
 * source URL and a container extension that defaults to mp4.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

data class VodStream(
    val name: String = "",
    @SerializedName("stream_id")           val streamId: String = "",
    @SerializedName("stream_icon")         val streamIcon: String = "",
    val rating: String = "",
    @SerializedName("category_id")         val categoryId: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    @SerializedName("direct_source")       val directSource: String = ""
)
