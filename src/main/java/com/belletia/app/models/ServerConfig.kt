package com.belletia.app.models

/**
 * One provider's connection settings; for M3U, serverUrl is the playlist URL itself.
 */
data class ServerConfig(
    val name: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val type: ServerType = ServerType.XTREAM_CODES
)
