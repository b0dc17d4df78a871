package com.belletia.app.models

/**
 * The order matches the server type spinners, whose positions are read through ordinal.
 */
enum class ServerType {
    XTREAM_CODES,
    M3U,
    EZSERVER,
    OTR
}
