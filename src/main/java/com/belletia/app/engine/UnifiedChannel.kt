/*
 * Holds one channel record: its name and normalized name, optional metadata that defaults to empty
 * strings, a provider count that defaults to one, and the URL and IDs of its primary stream.
 */
package com.belletia.app.engine

/**
 * As a data class, two records are equal only when every field matches, so records that share a
 * normalizedName but differ in primaryUrl are still distinct.
 */
data class UnifiedChannel(
    val name: String,
    val normalizedName: String,
    val icon: String = "",
    val epgId: String = "",
    val categoryId: String = "",
    val providerCount: Int = 1,
    val primaryUrl: String,
    val primaryStreamId: String,
    val primaryServerId: String
)
