package com.belletia.app.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Profile Manager
 * 
 * Manages up to 5 user profiles, each with its own:
 * - Display name
 * - Avatar color
 */
class ProfileManager(context: Context) {

    companion object {
        private const val PREFS = "tvcentral_profiles"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_ACTIVE = "active_profile"
        private const val MAX_PROFILES = 5

        @Volatile private var INSTANCE: ProfileManager? = null

        fun get(context: Context): ProfileManager {
            return INSTANCE ?: synchronized(this) {
                // Holds only the application context, so no Activity is kept by the singleton.
                ProfileManager(context.applicationContext).also { INSTANCE = it }
            }
        }

        val AVATAR_COLORS = listOf("#4A90D9", "#E74C3C", "#27AE60", "#9B59B6", "#F39C12")
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    data class UserProfile(
        val id: String = System.currentTimeMillis().toString(),
        val name: String,
        val color: String = AVATAR_COLORS[0],
        val isKids: Boolean = false,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Get all profiles.
     */
    fun getProfiles(): List<UserProfile> {
        val json = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        return try {
            // Missing or unparsable JSON yields an empty list.
            gson.fromJson(json, object : TypeToken<List<UserProfile>>() {}.type)
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Add a new profile (max 5).
     */
    fun addProfile(name: String, color: String = AVATAR_COLORS[getProfiles().size % AVATAR_COLORS.size], isKids: Boolean = false): Boolean {
        val profiles = getProfiles().toMutableList()
        // At 5 profiles, nothing is written and the call returns false.
        if (profiles.size >= MAX_PROFILES) return false
        
        profiles.add(UserProfile(name = name, color = color, isKids = isKids))
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
        return true
    }

    /**
     * Remove a profile.
     */
    fun removeProfile(id: String) {
        val profiles = getProfiles().filter { it.id != id }
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
        
        // If we removed the active one, switch to first
        if (getActiveProfileId() == id) {
            // With no profiles left, the active id becomes "", which matches no profile.
            setActiveProfile(profiles.firstOrNull()?.id ?: "")
        }
    }

    /**
     * Get the active profile ID.
     */
    fun getActiveProfileId(): String = prefs.getString(KEY_ACTIVE, "") ?: ""

    /**
     * Get the active profile.
     */
    fun getActiveProfile(): UserProfile? {
        val id = getActiveProfileId()
        return getProfiles().find { it.id == id }
    }

    /**
     * Set the active profile.
     */
    fun setActiveProfile(id: String) {
        prefs.edit().putString(KEY_ACTIVE, id).apply()
    }

    /**
     * Check if any profiles exist.
     */
    fun hasProfiles(): Boolean = getProfiles().isNotEmpty()

    /**
     * Check if we need to show profile selection.
     */
    fun needsProfileSelection(): Boolean = hasProfiles() && getActiveProfile() == null
}
