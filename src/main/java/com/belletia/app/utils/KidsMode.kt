/*
 * Holds a kids-mode switch and a PIN in private shared preferences, and offers keyword checks on
 * channel and category names. The active state and the PIN are read back from preferences on every
 * call, so a change made through one caller shows up at once for the others. The filters lowercase
 * a name and look for any listed keyword as a substring, and filterKidsOnly combines the kids list
 * with the block list.
 */
package com.belletia.app.utils

import android.content.Context

class KidsMode(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isActive(): Boolean = prefs.getBoolean(KEY_ACTIVE, false)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, true)

    fun activate() = prefs.edit().putBoolean(KEY_ACTIVE, true).apply()

    fun deactivate(): Boolean {
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
        return true
    }

    fun setPin(pin: String) = prefs.edit().putString(KEY_PIN, pin).apply()

    fun verifyPin(pin: String): Boolean {
        val saved = prefs.getString(KEY_PIN, "1234") ?: "1234"  // default PIN
        return pin == saved
    }

    /**
     * True only after setPin has stored a value, since this lookup uses null as its default.
     */
    fun hasPin(): Boolean = prefs.getString(KEY_PIN, null) != null

    // ── Content filter ────────────────────────────────────────────────────

    fun isKidsFriendly(channelName: String): Boolean {
        // Substring match on the lowercased name: "Nick Jr HD" becomes "nick jr hd" and matches
        // "nick".
        val lower = channelName.lowercase()
        return KIDS_KEYWORDS.any { lower.contains(it) }
    }

    fun isBlocked(channelName: String): Boolean {
        val lower = channelName.lowercase()
        return BLOCKED_KEYWORDS.any { lower.contains(it) }
    }

    fun isKidsCategory(categoryName: String): Boolean {
        val lower = categoryName.lowercase()
        return KIDS_KEYWORDS.any { lower.contains(it) }
    }

    /**
     * A name must hit a kids keyword and no blocked keyword, so "Kids News" matches "kids" but
     * also "news" and is dropped.
     */
    fun filterKidsOnly(channels: List<String>): List<String> =
        channels.filter { isKidsFriendly(it) && !isBlocked(it) }

    companion object {
        private const val PREFS      = "tvcentral_kids"
        private const val KEY_ACTIVE = "kids_mode_active"
        private const val KEY_ENABLED = "kids_enabled"
        private const val KEY_PIN    = "kids_pin"

        @Volatile private var INSTANCE: KidsMode? = null
        fun get(context: Context): KidsMode =
            INSTANCE ?: synchronized(this) {
                KidsMode(context.applicationContext).also { INSTANCE = it }
            }

        /**
         * Keywords must stay lowercase because they are compared against lowercased names, and a
         * short entry such as "kid" already matches every name that contains a longer one like
         * "kids".
         */
        val KIDS_KEYWORDS = listOf(
            "kids", "kid", "children", "child", "baby", "toddler",
            "disney", "nickelodeon", "nick jr", "nickjr", "nick",
            "cartoon network", "cartoonnetwork", "boomerang",
            "pbs kids", "pbskids", "sprout", "universal kids",
            "disney jr", "disneyjr", "disney junior", "disney xd",
            "babytv", "baby tv", "babyflix",
            "cocomelon", "ms rachel", "msrachel", "blippi",
            "sesame", "dora", "peppa", "paw patrol", "pawpatrol",
            "spongebob", "bluey", "lego", "pokemon",
            "teen titans", "adventure time", "steven universe",
            "loud house", "henry danger", "danger force",
            "animado", "infantil", "enfant", "kidz", "junior",
            "toonami", "hungama", "cbeebies", "citv",
            "family", "animation", "animated"
        )

        val BLOCKED_KEYWORDS = listOf(
            "adult", "xxx", "18+", "erotic", "playboy",
            "ppv", "pay per view", "fight", "boxing", "ufc", "mma",
            "horror", "thriller", "crime", "murder", "news", "politics", "war"
        )
    }
}
