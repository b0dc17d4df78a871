/*
 * Holds a saved server's login details along with the local fields id, enabled and priority. The
 * id defaults to the creation time in milliseconds. toServerConfig copies only the name, URL,
 * credentials and type into a ServerConfig.
 */
package com.belletia.app.engine

import com.belletia.app.models.ServerConfig
import com.belletia.app.models.ServerType

data class ServerProfile(
    val id: String = System.currentTimeMillis().toString(),
    val name: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val type: ServerType = ServerType.XTREAM_CODES,
    val enabled: Boolean = true,
    val priority: Int = 0
) {
    fun toServerConfig(): ServerConfig {
        return ServerConfig(
            name = this.name,
            serverUrl = this.serverUrl,
            username = this.username,
            password = this.password,
            type = this.type
        )
    }
}
