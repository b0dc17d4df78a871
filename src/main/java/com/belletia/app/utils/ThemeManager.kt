/*
 * Stores which of a fixed set of color palettes the user picked, in private SharedPreferences, and
 * resolves that choice to a ThemeColors. Callers obtain the shared instance through get, list the
 * choices with getThemeNames, save one with setTheme and read it back with getSelectedTheme. The
 * stored value is a key into THEMES, and a missing or unknown key resolves to the ocean palette.
 */
package com.belletia.app.utils

import android.content.Context
import android.content.SharedPreferences

class ThemeManager(context: Context) {

    /**
     * KEY_THEME is the only entry this class reads or writes in this preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getSelectedThemeKey(): String =
        prefs.getString(KEY_THEME, "ocean") ?: "ocean"

    /**
     * A key with no THEMES entry, for example one saved through setTheme("neon"), falls back to
     * ocean, and the !! holds only while THEMES keeps an ocean entry.
     */
    fun getSelectedTheme(): ThemeColors =
        THEMES[getSelectedThemeKey()] ?: THEMES["ocean"]!!

    /**
     * The key is stored without checking it against THEMES; apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    fun setTheme(key: String) {
        prefs.edit().putString(KEY_THEME, key).apply()
    }

    fun getThemeNames(): List<Pair<String, String>> {
        // mapOf keeps insertion order, so the list starts with ("ocean", "Ocean Blue") and ends
        // with ("midnight", "Midnight Dark").
        return THEMES.map { (key, theme) -> key to theme.name }
    }

    companion object {
        private const val PREFS = "tvcentral_theme"
        private const val KEY_THEME = "selected_theme"

        @Volatile
        private var INSTANCE: ThemeManager? = null

        /**
         * Builds the manager from the application context so the cached instance keeps no Activity
         * alive; later calls return the stored INSTANCE.
         */
        fun get(context: Context): ThemeManager {
            return INSTANCE ?: synchronized(this) {
                ThemeManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * These keys are the values saved under KEY_THEME, and every palette pairs a dark
         * background with light primary text.
         */
        val THEMES = mapOf(
            "ocean" to ThemeColors(
                name = "Ocean Blue",
                primary = "#4A90D9",
                primaryDark = "#2E5FA1",
                accent = "#6C5CE7",
                background = "#0D0D1A",
                surface = "#16213E",
                surfaceLight = "#1A2545",
                textPrimary = "#E0E0E0",
                textSecondary = "#888888",
                navActive = "#4A90D9"
            ),
            "crimson" to ThemeColors(
                name = "Crimson Red",
                primary = "#E74C3C",
                primaryDark = "#C0392B",
                accent = "#FF6B6B",
                background = "#1A0D0D",
                surface = "#2A1515",
                surfaceLight = "#3A2020",
                textPrimary = "#E0E0E0",
                textSecondary = "#888888",
                navActive = "#E74C3C"
            ),
            "emerald" to ThemeColors(
                name = "Emerald Green",
                primary = "#27AE60",
                primaryDark = "#1E8449",
                accent = "#2ECC71",
                background = "#0D1A12",
                surface = "#152E1E",
                surfaceLight = "#1A3A24",
                textPrimary = "#E0E0E0",
                textSecondary = "#888888",
                navActive = "#27AE60"
            ),
            "royal" to ThemeColors(
                name = "Royal Purple",
                primary = "#9B59B6",
                primaryDark = "#7D3C98",
                accent = "#BB86FC",
                background = "#140D1A",
                surface = "#231530",
                surfaceLight = "#2D1B3E",
                textPrimary = "#E0E0E0",
                textSecondary = "#888888",
                navActive = "#9B59B6"
            ),
            "sunset" to ThemeColors(
                name = "Sunset Orange",
                primary = "#F39C12",
                primaryDark = "#D68910",
                accent = "#F1C40F",
                background = "#1A150D",
                surface = "#2E2215",
                surfaceLight = "#3A2B1A",
                textPrimary = "#E0E0E0",
                textSecondary = "#888888",
                navActive = "#F39C12"
            ),
            "midnight" to ThemeColors(
                name = "Midnight Dark",
                primary = "#5DADE2",
                primaryDark = "#3498DB",
                accent = "#85C1E9",
                background = "#080810",
                surface = "#0F0F1A",
                surfaceLight = "#151525",
                textPrimary = "#CCCCCC",
                textSecondary = "#666666",
                navActive = "#5DADE2"
            )
        )
    }
}
