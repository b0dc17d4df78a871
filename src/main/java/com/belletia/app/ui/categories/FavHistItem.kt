/*
 * Immutable row model that carries one favorite or history entry's stream identity, display fields
 * and playback details to the list.
 */
package com.belletia.app.ui.categories

data class FavHistItem(
    val streamId: String,
    val name: String,
    val icon: String,
    val type: String,
    val streamUrl: String,
    val containerExtension: String = "",
    val seriesId: String = ""
)
