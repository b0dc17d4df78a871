/*
 * Fetches the update server's JSON on the IO dispatcher with a short-timeout OkHttp client and
 * compares its version with the installed versionName. A newer version comes back as UpdateInfo;
 * anything else becomes null. checkForUpdate only returns data: showing it is a separate
 * showUpdateDialog call on the UI thread, whose Update button opens the given URL in a viewer. The
 * test suite drives both steps against a mock server.
 */
package com.belletia.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the update server for the latest version ({"version", "url", "notes"} at
 * <baseUrl>/api/version) and offers it when it is newer than the installed one.
 */
class UpdateManager(private val activity: Activity) {

    data class UpdateInfo(
        val version: String = "",
        val url: String = "",
        val notes: String = ""
    )

    /**
     * Five-second connect and read timeouts keep an unreachable server from holding the check up
     * for long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Falls back to "1.0" when the package lookup throws or the package has no versionName.
     */
    fun getCurrentVersion(): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) { "1.0" }

    /** Null when the server can't be reached, answers badly, or has nothing newer. */
    suspend fun checkForUpdate(baseUrl: String): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // Trailing slashes are trimmed, so a base ending in "/" and one without it both
            // request the same /api/version path.
            val request = Request.Builder().url("${baseUrl.trimEnd('/')}/api/version").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // An empty or missing body makes Gson return null, which the next line treats as
                // no update.
                val info = Gson().fromJson(response.body?.string() ?: "", UpdateInfo::class.java)
                // An equal version is not newer, so a server that reports the installed version
                // yields null.
                if (info != null && isNewer(info.version, getCurrentVersion())) info else null
            }
        } catch (_: Exception) { null }
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    private fun isNewer(candidate: String, current: String): Boolean {
        // Non-numeric parts count as 0 and the shorter list is padded with 0: "1.0.1" against
        // "1.0" ties on 1 and 0, then 1 beats 0, so it is newer; "1.0" against "1" ties throughout
        // and returns false.
        val a = candidate.split(".").map { it.toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    fun showUpdateDialog(update: UpdateInfo) {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("Update available: ${update.version}")
            .setMessage(update.notes.ifEmpty { "A new version is available." })
            .setPositiveButton("Update") { _, _ ->
                if (update.url.isNotEmpty()) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
                }
            }
            .setNegativeButton("Later", null)
            .show()
    }
}
