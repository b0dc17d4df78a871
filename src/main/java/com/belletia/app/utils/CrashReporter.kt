/*
 * Records an uncaught exception as a JSON report in private SharedPreferences and later uploads it
 * with an HTTP POST. install makes an instance the process-wide default handler, and that instance
 * keeps whatever handler was registered before it. uncaughtException builds a CrashReport, saves
 * it under one key and then hands the crash to that earlier handler. sendPendingReports reads the
 * same key on a background IO coroutine and removes it only after the server answers with a
 * success status.
 */
package com.belletia.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Crash Reporter
 * Catches ALL uncaught exceptions and saves them to SharedPreferences.
 * Pending reports are later sent to the server by sendPendingReports().
 */
class CrashReporter(private val context: Context) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val TAG = "CrashReporter"
        private const val PREFS = "tvcentral_crashes"
        /**
         * A single key holds the report, so a second crash before a successful send overwrites the
         * first one.
         */
        private const val KEY_PENDING = "pending_crash"
        private const val SERVER_URL = "https://crash-reports.example"

        fun install(context: Context) {
            val handler = CrashReporter(context)
            // The constructor runs before this line, so defaultHandler captures the handler that
            // was installed before this one.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Read once at construction; if an instance were created after install, this would point back
     * to a CrashReporter.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            // Keeps the first 5000 characters, so the top frames survive while deeper frames and
            // later Caused by sections are cut.
            val stackTrace = sw.toString().take(5000) // Limit size

            val report = CrashReport(
                timestamp = System.currentTimeMillis(),
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                appVersion = "1.0.0",
                stackTrace = stackTrace,
                threadName = thread.name,
                message = throwable.message ?: "Unknown error"
            )

            // Save locally, written at once: the process dies right after this handler
            prefs.edit().putString(KEY_PENDING, gson.toJson(report)).commit()
            Log.e(TAG, "Crash saved for reporting: ${report.message}")

        } catch (e: Exception) {
            // Any failure while saving is swallowed so that the earlier handler below still
            // receives the crash.
            Log.e(TAG, "Failed to save crash report: ${e.message}")
        }

        // Pass the crash on to the previously installed handler
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Sends a pending crash report to the server.
     * Runs in the background on the IO dispatcher.
     */
    fun sendPendingReports() {
        // With nothing stored, no coroutine or HTTP client is created.
        val pending = prefs.getString(KEY_PENDING, null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val body = pending.toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$SERVER_URL/api/crash-report")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                // A non-success status leaves the report stored, so the next call sends it again.
                if (response.isSuccessful) {
                    // Clear only after successful send
                    prefs.edit().remove(KEY_PENDING).apply()
                    Log.d(TAG, "Crash report sent successfully")
                }
                response.close()
            } catch (e: Exception) {
                // Silently fail — don't crash the app because crash reporting crashed
                Log.w(TAG, "Failed to send crash report: ${e.message}")
            }
        }
    }

    /**
     * Gson writes each property under its own name, so renaming a property changes the JSON sent
     * to the server.
     */
    data class CrashReport(
        val timestamp: Long = System.currentTimeMillis(),
        val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}",
        val androidVersion: String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        val appVersion: String = "1.0.0",
        val stackTrace: String,
        val message: String,
        val threadName: String
    )
}
