package com.belletia.app.models

import com.google.gson.annotations.SerializedName

/**
 * player_api.php without an action; auth arrives as 1 or "1".
 */
data class XCLoginResponse(
    @SerializedName("user_info") val userInfo: XCUserInfo? = null
)

data class XCUserInfo(
    val auth: String = "",
    val status: String = ""
)
