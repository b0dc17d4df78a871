/*
 * Gson models of a short EPG reply: a list of listings, each with a title and start and stop times
 * that default to zero.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

/**
 * get_short_epg: timestamps are Unix seconds.
 */
data class EpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgListing> = emptyList()
)

data class EpgListing(
    val title: String = "",
    @SerializedName("start_timestamp") val startTimestamp: Long = 0L,
    @SerializedName("stop_timestamp")  val stopTimestamp: Long = 0L
)
