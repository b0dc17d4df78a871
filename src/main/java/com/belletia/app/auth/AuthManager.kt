/*
 * Keeps a subscription session in private shared preferences and talks to a JSON HTTP service
 * through one OkHttpClient with 15-second connect and read timeouts. login posts the credentials
 * and a device id; on success it stores the token, username, expiry, plan and check time.
 * isLoggedIn, needsRevalidation and the getters read those keys back without network access.
 * revalidate sends the stored token as a bearer header and refreshes expiry and plan when the
 * server accepts it. It calls logout when the server rejects it, and falls back to a 24-hour
 * offline window on HTTP or network failure.
 */
package com.belletia.app.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manages subscription authentication against the auth server.
 */
class AuthManager(private val context: Context) {

    /**
     * This is a different preference file from the one the Application class clears, so clearing
     * server settings there leaves this session in place.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val PREFS = "tvcentral_auth"
        private const val KEY_SERVER_URL = "auth_server_url"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USERNAME = "auth_username"
        private const val KEY_EXPIRY = "auth_expiry"
        private const val KEY_PLAN = "auth_plan"
        private const val KEY_LAST_CHECK = "auth_last_check"
        private const val KEY_DEVICE_ID = "device_id"

        // How often to check subscription (4 hours)
        private const val CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000L
        // Default auth server
        private const val DEFAULT_AUTH_SERVER = "https://auth.example"

        @Volatile
        private var instance: AuthManager? = null

        // Returns the cached instance when one is set; otherwise builds one under a lock on the
        // companion. It holds the application context rather than the caller's, so a short-lived
        // Activity is not retained.
        fun get(context: Context): AuthManager {
            return instance ?: synchronized(this) {
                AuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // ==================== STATE ====================

    val isLoggedIn: Boolean
        get() {
            // A missing token means logged out. An expiry of 0, meaning never stored or removed,
            // skips the local expiry test, so then only an empty token can fail.
            val token = prefs.getString(KEY_TOKEN, null) ?: return false
            val expiry = prefs.getLong(KEY_EXPIRY, 0)
            // Example: with an expiry of 1,000 and a current time of 2,000 this returns false,
            // while the token stays stored; nothing is removed here.
            if (expiry > 0 && System.currentTimeMillis() > expiry) {
                return false // Subscription expired locally
            }
            return token.isNotEmpty()
        }

    fun needsRevalidation(): Boolean {
        // When no check has been recorded, lastCheck is 0, the difference is the whole epoch time,
        // and this returns true.
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0)
        return System.currentTimeMillis() - lastCheck > CHECK_INTERVAL_MS
    }

    val username: String?
        get() = prefs.getString(KEY_USERNAME, null)

    val plan: String
        get() = prefs.getString(KEY_PLAN, "Unknown") ?: "Unknown"

    val expiry: Long
        get() = prefs.getLong(KEY_EXPIRY, 0)

    private val authServerUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_AUTH_SERVER) ?: DEFAULT_AUTH_SERVER

    /**
     * Uses a stored id first, then the platform ANDROID_ID, then a random UUID. Whichever is
     * chosen is saved, so later login and revalidate calls send the same value.
     */
    fun getDeviceId(): String {
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: java.util.UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    // ==================== LOGIN (with subscription credentials) ====================

    suspend fun login(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        // Every exception, including Gson parse errors and I/O failures, is caught at the end and
        // turned into a failed AuthResult, so login returns instead of throwing.
        try {
            val body = gson.toJson(
                LoginRequest(
                    username = username,
                    password = password,
                    deviceId = getDeviceId(),
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    appVersion = "1.0"
                )
            ).toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("${authServerUrl}/api/auth/login")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val loginResponse = gson.fromJson(responseBody, LoginResponse::class.java)
                // A 2xx reply can still report failure through its success field. Only a true
                // value writes the session keys, and they go in one batched apply.
                if (loginResponse.success) {
                    // Store session data
                    prefs.edit()
                        .putString(KEY_TOKEN, loginResponse.token)
                        .putString(KEY_USERNAME, username)
                        .putLong(KEY_EXPIRY, loginResponse.expiresAt)
                        .putString(KEY_PLAN, loginResponse.plan)
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                        .apply()
                    return@withContext AuthResult(true, "Welcome back, $username!")
                } else {
                    return@withContext AuthResult(false, loginResponse.message ?: "Login failed")
                }
            } else {
                val errResponse = try {
                    gson.fromJson(responseBody, LoginResponse::class.java)
                } catch (_: Exception) { null }
                // When the body is empty or is not JSON, errResponse is null and the status code
                // is used. Example: a 503 without a parsable message gives Server error (503).
                val msg = errResponse?.message ?: "Server error (${response.code})"
                return@withContext AuthResult(false, msg)
            }
        } catch (e: Exception) {
            return@withContext AuthResult(false, "Connection failed: ${e.message}")
        }
    }

    // ==================== REVALIDATE ====================

    suspend fun revalidate(): AuthResult = withContext(Dispatchers.IO) {
        // Only the token's presence is checked here, so a session that has already expired locally
        // still reaches the server.
        val token = prefs.getString(KEY_TOKEN, null)
            ?: return@withContext AuthResult(false, "Not logged in")

        try {
            val request = Request.Builder()
                .url("${authServerUrl}/api/auth/validate")
                .header("Authorization", "Bearer $token")
                .header("X-Device-Id", getDeviceId())
                .get()
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val validateResponse = gson.fromJson(responseBody, ValidateResponse::class.java)
                // A false valid field calls logout, which removes the session keys but keeps the
                // device id and the auth server URL.
                if (validateResponse.valid) {
                    // Update local expiry in case it changed
                    prefs.edit()
                        .putLong(KEY_EXPIRY, validateResponse.expiresAt)
                        .putString(KEY_PLAN, validateResponse.plan)
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                        .apply()
                    return@withContext AuthResult(true, "Session valid")
                } else {
                    // Token invalid or subscription expired
                    logout()
                    return@withContext AuthResult(false, validateResponse.message ?: "Session expired")
                }
            } else {
                // Server error - allow offline use within the grace period since the last check
                val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0)
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. Example: a last check 20 hours ago is
                // inside the window and yields Offline mode as success, while 25 hours ago fails.
                // With no recorded check the window has long passed.
                val offlineGracePeriod = 24 * 60 * 60 * 1000L // 24 hour grace
                if (System.currentTimeMillis() - lastCheck < offlineGracePeriod) {
                    return@withContext AuthResult(true, "Offline mode")
                } else {
                    return@withContext AuthResult(false, "Please connect to the internet to verify your subscription")
                }
            }
        } catch (e: Exception) {
            // Network error - grant offline grace period
            val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0)
            // This is the same 24-hour window as the non-2xx branch, applied when the call itself
            // throws, for example on a timeout after the 15-second limits.
            val offlineGracePeriod = 24 * 60 * 60 * 1000L
            if (System.currentTimeMillis() - lastCheck < offlineGracePeriod) {
                return@withContext AuthResult(true, "Offline mode")
            }
            return@withContext AuthResult(false, "Connection error. Please check your internet.")
        }
    }

    // ==================== LOGOUT ====================

    fun logout() {
        // Device id and server URL are kept, so a later login reuses them.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_EXPIRY)
            .remove(KEY_PLAN)
            .remove(KEY_LAST_CHECK)
            .apply()
    }

    // ==================== SERVER CONFIG ====================

    fun setAuthServerUrl(url: String) {
        // Trailing slashes are stripped because endpoint paths starting with /api are appended
        // directly; a value ending in two slashes loses both.
        prefs.edit().putString(KEY_SERVER_URL, url.trimEnd('/')).apply()
    }
}
