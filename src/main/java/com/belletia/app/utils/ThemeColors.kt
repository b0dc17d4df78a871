/*
 * Holds one named color palette as hex strings and converts each field to an Android color int on
 * request; ThemeManager builds its fixed palettes from this type.
 */
package com.belletia.app.utils

import android.graphics.Color

data class ThemeColors(
    val name: String,
    val primary: String,       // main accent color
    val primaryDark: String,   // darker accent
    val accent: String,        // highlight
    val background: String,    // app background
    val surface: String,       // card background
    val surfaceLight: String,  // lighter surface
    val textPrimary: String,   // main text
    val textSecondary: String, // secondary text
    val navActive: String      // active nav item
) {
    /**
     * Each call parses the string again with Color.parseColor, which accepts forms like #RRGGBB
     * and throws IllegalArgumentException for unparsable text, so "#4A90D9" gives 0xFF4A90D9 with
     * full alpha.
     */
    fun primaryInt(): Int = Color.parseColor(primary)
    fun primaryDarkInt(): Int = Color.parseColor(primaryDark)
    fun accentInt(): Int = Color.parseColor(accent)
    fun backgroundInt(): Int = Color.parseColor(background)
    fun surfaceInt(): Int = Color.parseColor(surface)
    fun surfaceLightInt(): Int = Color.parseColor(surfaceLight)
    fun textPrimaryInt(): Int = Color.parseColor(textPrimary)
    fun textSecondaryInt(): Int = Color.parseColor(textSecondary)
    fun navActiveInt(): Int = Color.parseColor(navActive)
}
