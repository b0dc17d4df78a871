/*
 * Stores parental-control settings in a private SharedPreferences file and keeps an in-memory
 * unlock session on top of them. The stored PIN and the enabled flag together decide whether
 * control is active at all. A successful verifyPin, also reached through unlock, changePin and
 * removePin, opens the session and stamps the activity time, and isLocked later closes the session
 * once the auto-lock minutes pass. Blocked categories are kept as a JSON set and combined with a
 * fixed keyword list by the category and channel checks, which stand down while the session is
 * open. Callers share one instance through get, so the session state is process-wide.
 */
package com.belletia.app.ui.parental

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ParentalManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Starts false, so a newly created manager reports locked as soon as control is enabled; only
     * verifyPin and removePin set it true.
     */
    private var sessionUnlocked = false
    /**
     * Only verifyPin and refreshActivity move this stamp; isLocked reads it but never updates it.
     */
    private var lastActivityTime: Long = System.currentTimeMillis()

    // ─── PIN Management ───────────────────────────────────────

    val isPinSet: Boolean
        get() = prefs.getString(KEY_PIN, null) != null

    /**
     * Needs both the flag and a stored PIN, so a true flag left behind without a PIN still counts
     * as disabled.
     */
    fun isEnabled(): Boolean {
        return prefs.getBoolean(KEY_ENABLED, false) && isPinSet
    }

    /**
     * Writing a PIN also turns control on, in a single edit.
     */
    fun setPin(pin: String) {
        prefs.edit()
            .putString(KEY_PIN, pin)
            .putBoolean(KEY_ENABLED, true)
            .apply()
    }

    /**
     * Besides checking, a match opens the session and restarts the auto-lock timer; a mismatch
     * leaves both untouched.
     */
    fun verifyPin(pin: String): Boolean {
        val savedPin = prefs.getString(KEY_PIN, null) ?: return false
        val valid = savedPin == pin
        if (valid) {
            sessionUnlocked = true
            lastActivityTime = System.currentTimeMillis()
        }
        return valid
    }

    /**
     * The old PIN goes through verifyPin, so a successful change also unlocks the session.
     */
    fun changePin(oldPin: String, newPin: String): Boolean {
        if (!verifyPin(oldPin)) return false
        prefs.edit().putString(KEY_PIN, newPin).apply()
        return true
    }

    fun removePin(pin: String): Boolean {
        if (!verifyPin(pin)) return false
        prefs.edit()
            .remove(KEY_PIN)
            .putBoolean(KEY_ENABLED, false)
            .apply()
        // Leaves the session open; with control now disabled, isLocked returns false anyway.
        sessionUnlocked = true
        return true
    }

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    // ─── Session / Lock State ─────────────────────────────────

    fun isLocked(): Boolean {
        if (!isEnabled()) return false
        if (!sessionUnlocked) return true

        // Check auto-lock timeout
        val timeout = getAutoLockMinutes()
        // A timeout of zero or less turns auto-lock off. With the default 30 minutes the limit is
        // 30 * 60 * 1000 = 1,800,000 ms of inactivity, and on expiry the session is closed here as
        // a side effect.
        if (timeout > 0) {
            val elapsed = System.currentTimeMillis() - lastActivityTime
            if (elapsed > timeout * 60 * 1000L) {
                sessionUnlocked = false
                return true
            }
        }
        return false
    }

    fun unlock(pin: String): Boolean {
        return verifyPin(pin)
    }

    fun lock() {
        sessionUnlocked = false
    }

    fun refreshActivity() {
        lastActivityTime = System.currentTimeMillis()
    }

    // ─── Lock Settings ────────────────────────────────────────

    fun shouldLockOnStart(): Boolean {
        return prefs.getBoolean(KEY_LOCK_ON_START, true)
    }

    fun setLockOnStart(lock: Boolean) {
        prefs.edit().putBoolean(KEY_LOCK_ON_START, lock).apply()
    }

    fun shouldLockSettings(): Boolean {
        return prefs.getBoolean(KEY_LOCK_SETTINGS, true)
    }

    fun setLockSettings(lock: Boolean) {
        prefs.edit().putBoolean(KEY_LOCK_SETTINGS, lock).apply()
    }

    fun getAutoLockMinutes(): Int {
        return prefs.getInt(KEY_AUTO_LOCK_MINUTES, 30)
    }

    fun setAutoLockMinutes(minutes: Int) {
        prefs.edit().putInt(KEY_AUTO_LOCK_MINUTES, minutes).apply()
    }

    // ─── Blocked Categories & Channels ────────────────────────

    fun getBlockedCategories(): Set<String> {
        // A stored value that fails to parse is treated as no blocked categories instead of
        // throwing.
        val json = prefs.getString(KEY_BLOCKED_CATEGORIES, null) ?: return emptySet()
        return try {
            gson.fromJson(json, object : TypeToken<Set<String>>() {}.type)
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Stores names as given; lookups lowercase the queried name, so only lowercase entries can
     * match, which add and remove ensure.
     */
    fun setBlockedCategories(categories: Set<String>) {
        prefs.edit().putString(KEY_BLOCKED_CATEGORIES, gson.toJson(categories)).apply()
    }

    fun addBlockedCategory(category: String) {
        val current = getBlockedCategories().toMutableSet()
        current.add(category.lowercase())
        setBlockedCategories(current)
    }

    fun removeBlockedCategory(category: String) {
        val current = getBlockedCategories().toMutableSet()
        current.remove(category.lowercase())
        setBlockedCategories(current)
    }

    fun isCategoryBlocked(categoryName: String): Boolean {
        // Reads the flag directly rather than calling isLocked, so an expired timeout ends this
        // bypass only after isLocked has run.
        if (!isEnabled() || sessionUnlocked) return false
        val blocked = getBlockedCategories()
        // Matching is by substring after lowercasing, so "Mature Docs" is caught through "mature"
        // even when it is not in the blocked list.
        val lower = categoryName.lowercase()

        // Check explicit blocked list
        if (blocked.contains(lower)) return true

        // Check adult content keywords
        return ADULT_KEYWORDS.any { lower.contains(it) }
    }

    fun isChannelBlocked(channelName: String, categoryName: String = ""): Boolean {
        if (!isEnabled() || sessionUnlocked) return false

        val lowerName = channelName.lowercase()
        // An empty category skips the category check; a non-empty one runs the full category
        // rules, keywords included, before the channel name is tested.
        val lowerCat = categoryName.lowercase()

        // Check if category is blocked
        if (lowerCat.isNotEmpty() && isCategoryBlocked(lowerCat)) return true

        // Check channel name against adult keywords
        return ADULT_KEYWORDS.any { lowerName.contains(it) }
    }


    companion object {
        private const val PREFS = "tvcentral_parental"
        private const val KEY_PIN = "parental_pin"
        private const val KEY_ENABLED = "parental_enabled"
        private const val KEY_LOCK_ON_START = "lock_on_start"
        private const val KEY_LOCK_SETTINGS = "lock_settings"
        private const val KEY_AUTO_LOCK_MINUTES = "auto_lock_minutes"
        private const val KEY_BLOCKED_CATEGORIES = "blocked_categories"

        /**
         * Every entry is lowercase, matching the lowercased names it is tested against.
         */
        val ADULT_KEYWORDS = listOf(
            "adult", "xxx", "18+", "+18", "erotic", "porn",
            "mature", "x-rated", "xrated", "uncensored"
        )

        @Volatile
        private var instance: ParentalManager? = null

        /**
         * Keeps the application context, so the shared instance does not hold an activity; every
         * caller sees the same session flag.
         */
        fun get(context: Context): ParentalManager {
            return instance ?: synchronized(this) {
                ParentalManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
