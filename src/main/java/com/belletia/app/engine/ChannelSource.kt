package com.belletia.app.engine

/**
 * A single source entry for a channel. Carries the stream URL directly.
 */
data class ChannelSource(
    val serverId:     String,
    val serverName:   String,
    val streamUrl:    String,
    val streamId:     String,
    val originalName: String
)
