package com.belletia.app.models

import com.google.gson.annotations.SerializedName

/**
 * An Xtream Codes live stream; numeric ids arrive as strings. directSource is the playable URL
 * when the provider gives one (M3U entries always do).
 */
data class LiveStream(
    val num: Int = 0,
    val name: String = "",
    @SerializedName("stream_id")      val streamId: String = "",
    @SerializedName("stream_icon")    val streamIcon: String = "",
    @SerializedName("epg_channel_id") val epgChannelId: String = "",
    @SerializedName("category_id")    val categoryId: String = "",
    @SerializedName("direct_source")  val directSource: String = ""
)
