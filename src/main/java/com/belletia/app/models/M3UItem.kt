package com.belletia.app.models

/**
 * One #EXTINF entry of a playlist with the URL line that follows it.
 */
data class M3UItem(
    val title: String,
    val url: String,
    val logo: String = "",
    val group: String = "Uncategorized",
    val tvgId: String = "",
    val tvgName: String = ""
)
