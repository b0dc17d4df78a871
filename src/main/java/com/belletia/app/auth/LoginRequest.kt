/*
 * Login request body for Gson, where the device and version fields serialize under snake_case
 * keys.
 */
package com.belletia.app.auth

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val username: String,
    val password: String,
    @SerializedName("device_id")   val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String
)
