package com.belletia.app.ui.categories

/**
 * One search hit; data holds the matched object, whose class follows type ("LIVE", "MOVIE",
 * "SERIES").
 */
data class SearchResult(
    val name: String,
    val type: String,
    val icon: String,
    val data: Any
)
