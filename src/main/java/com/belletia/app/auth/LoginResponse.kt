/*
 * Login reply read through Gson. Only expires_at uses a snake_case key, and the other names match
 * the JSON.
 */
package com.belletia.app.auth

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    @SerializedName("expires_at") val expiresAt: Long = 0L,
    val plan: String? = null,
    val username: String? = null
)
