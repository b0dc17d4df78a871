/*
 * Holds a validation reply parsed by Gson, mapping JSON key expires_at onto expiresAt.
 */
package com.belletia.app.auth

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    val valid: Boolean,
    val message: String?    = null,
    @SerializedName("expires_at") val expiresAt: Long = 0L,
    val plan: String?       = null
)
