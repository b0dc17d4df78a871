/*
 * Gson models for two panel_pro exchanges: a device reply whose id sits under data.device, and a
 * login request carrying the device id, OS release and architecture, and project name and version.
 * The login is answered by access and refresh tokens under data. Every reply level is nullable, so
 * a missing level arrives as null.
 */
package com.belletia.app.models

import com.google.gson.annotations.SerializedName

// ── OTR panel_pro: device registration ──
data class OTRDeviceResponse(
    val data: OTRDeviceData? = null
)

data class OTRDeviceData(
    val device: OTRDevice? = null
)

data class OTRDevice(
    val id: String? = null
)

// ── OTR panel_pro: login ──
data class OTRLoginRequest(
    @SerializedName("device_id") val deviceId: String = "",
    val os: OTRDeviceOS = OTRDeviceOS(),
    val project: OTRProject = OTRProject()
)

data class OTRDeviceOS(
    val release: String = "",
    val arch: String = ""
)

data class OTRProject(
    val name: String = "",
    val version: String = ""
)

data class OTRLoginResponse(
    val data: OTRLoginData? = null
)

data class OTRLoginData(
    @SerializedName("access_token")  val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null
)
