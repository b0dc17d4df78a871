/*
 * Runs a fixed sequence of five network checks and shows their outcome in a dialog. runDiagnostics
 * calls the private tests one after another on the IO dispatcher, and each returns a DiagResult
 * instead of throwing. showDiagnosticsDialog starts that run from a coroutine and turns the list
 * into text. The only stored state is the host override in SharedPreferences, which testInternet
 * reads on every run; the OkHttpClient is shared by the two HTTP tests.
 */
package com.belletia.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Network Diagnostics Tool
 * 
 * Runs tests to help users identify connectivity issues.
 */
class NetworkDiagnostics(private val context: Context) {

    companion object {
        private const val PREFS = "tvcentral_diagnostics"
        private const val KEY_INTERNET_HOST = "internet_check_host"
        private const val DEFAULT_INTERNET_HOST = "8.8.8.8"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Host the Internet check pings; 8.8.8.8 unless set. */
    fun setInternetCheckHost(host: String) {
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // the next run uses the new host. The host is not validated; a name that cannot be
        // resolved makes getByName throw, and testInternet reports that as a failed result.
        prefs.edit().putString(KEY_INTERNET_HOST, host).apply()
    }

    /**
     * timeMs stays 0 on failure paths without a measured time and for the network quality test,
     * which never sets it.
     */
    data class DiagResult(
        val test: String,
        val passed: Boolean,
        val detail: String,
        val timeMs: Long = 0
    )

    /**
     * These 10 s connect and read timeouts cap how long the server and speed tests can block
     * before their catch blocks report a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Run all diagnostic tests and return results.
     */
    suspend fun runDiagnostics(): List<DiagResult> = withContext(Dispatchers.IO) {
        /**
         * Each test catches its own exceptions, so one failing test does not stop the later ones,
         * and the results keep this order.
         */
        val results = mutableListOf<DiagResult>()

        // 1. Test basic internet connectivity
        results.add(testInternet())

        // 2. Test DNS resolution
        results.add(testDNS("google.com"))

        // 3. Test server reachability
        results.add(testServer("https://nimbus.example/api/plans"))

        // 4. Test download speed
        results.add(testDownloadSpeed())

        // 5. Get current network info
        results.add(testNetworkQuality())

        results
    }

    private fun testInternet(): DiagResult {
        return try {
            val start = System.currentTimeMillis()
            // The timer starts before the lookup, so when a host name rather than an address is
            // stored, the reported time also includes resolving it.
            val addr = InetAddress.getByName(
                prefs.getString(KEY_INTERNET_HOST, DEFAULT_INTERNET_HOST) ?: DEFAULT_INTERNET_HOST)
            // This waits up to 5000 ms; a false result gives a failure with no time attached.
            val reachable = addr.isReachable(5000)
            val time = System.currentTimeMillis() - start
            if (reachable) {
                DiagResult("Internet Connection", true, "Connected (${time}ms)", time)
            } else {
                DiagResult("Internet Connection", false, "No internet connection")
            }
        } catch (e: Exception) {
            DiagResult("Internet Connection", false, "Failed: ${e.message}")
        }
    }

    private fun testDNS(hostname: String): DiagResult {
        return try {
            val start = System.currentTimeMillis()
            val addr = InetAddress.getByName(hostname)
            val time = System.currentTimeMillis() - start
            DiagResult("DNS Resolution", true, "$hostname → ${addr.hostAddress} (${time}ms)", time)
        } catch (e: Exception) {
            DiagResult("DNS Resolution", false, "Cannot resolve $hostname: ${e.message}")
        }
    }

    private fun testServer(url: String): DiagResult {
        return try {
            val start = System.currentTimeMillis()
            val request = Request.Builder().url(url).build()
            // execute blocks the calling thread, which is acceptable only because runDiagnostics
            // has already switched to Dispatchers.IO.
            val response = client.newCall(request).execute()
            val time = System.currentTimeMillis() - start
            // The body is never read, so the time covers connecting and receiving the headers. The
            // status code can still be read after closing.
            response.close()

            // isSuccessful means a status from 200 to 299; any other code is reported together
            // with its time.
            if (response.isSuccessful) {
                DiagResult("Nimbus Server", true, "Online (${time}ms)", time)
            } else {
                DiagResult("Nimbus Server", false, "Error: ${response.code} (${time}ms)", time)
            }
        } catch (e: Exception) {
            DiagResult("Nimbus Server", false, "Unreachable: ${e.message}")
        }
    }

    private fun testDownloadSpeed(): DiagResult {
        return try {
            // Download a small response to measure speed
            val start = System.currentTimeMillis()
            val request = Request.Builder()
                .url("https://nimbus.example/api/plans")
                .build()
            val response = client.newCall(request).execute()
            // Reading the whole body makes the timing include the transfer; a missing body counts
            // as 0 bytes.
            val bytes = response.body?.bytes()?.size ?: 0
            val time = System.currentTimeMillis() - start
            response.close()
            
            // Bytes times 8 divided by milliseconds gives kilobits per second. For example, 50,000
            // bytes in 200 ms gives 400,000 / 200 = 2000 Kbps, shown as 2.0 Mbps. A time of 0
            // yields 0 and so a failure.
            val speedKbps = if (time > 0) (bytes * 8 / time) else 0L
            val speedMbps = speedKbps / 1000.0
            // For example, 1,000 bytes in 100 ms gives 80 Kbps, which fails this check.
            val ok = speedKbps > 100 // At least 100 Kbps
            // String.format uses the default locale, so the decimal separator can be a comma.
            DiagResult("Download Speed", ok, "${String.format("%.1f", speedMbps)} Mbps", time)
        } catch (e: Exception) {
            DiagResult("Download Speed", false, "Test failed: ${e.message}")
        }
    }

    private fun testNetworkQuality(): DiagResult {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            // A missing capabilities object returns early from inside the try with a failed
            // result.
            val caps = cm.getNetworkCapabilities(network) ?: return DiagResult("Network Quality", false, "No active network")
            
            // The first match wins, so a network that reports both Wi‑Fi and cellular transports
            // is labelled WiFi.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "Unknown"
            }
            
            // These are the system's link estimates, not measured speeds, and integer division
            // truncates them: 19,999 Kbps becomes 19 Mbps, which is rated Fair.
            val downMbps = caps.linkDownstreamBandwidthKbps / 1000
            val upMbps = caps.linkUpstreamBandwidthKbps / 1000
            val quality = when {
                downMbps >= 50 -> "Excellent"
                downMbps >= 20 -> "Good"
                downMbps >= 10 -> "Fair"
                else -> "Poor"
            }
            
            // The test passes at Fair or better, which means 10 Mbps or more after truncation.
            DiagResult("Network Quality", downMbps >= 10,
                "$transport — $quality\nDown: ${downMbps} Mbps / Up: ${upMbps} Mbps")
        } catch (e: Exception) {
            DiagResult("Network Quality", false, "Cannot determine: ${e.message}")
        }
    }

    /**
     * Show diagnostics dialog on the main thread.
     */
    fun showDiagnosticsDialog(activity: Activity) {
        // Not cancelable, so the dialog stays up while the tests run; the OK button is only shown
        // once results arrive (a button added after show() would never appear).
        val dialog = AlertDialog.Builder(activity)
            .setTitle("🔧 Network Diagnostics")
            .setMessage("Running tests...")
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .setCancelable(false)
            .create()
        dialog.show()
        // getButton only returns the button after show(), which is why the button is hidden here
        // and not on the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE

        // Launched on Main so the dialog updates happen on the UI thread; runDiagnostics moves the
        // network work to IO itself. The activity's own scope ends it when the activity goes.
        ((activity as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
            // This suspends without blocking the UI thread while all five tests run in sequence.
            val results = runDiagnostics()
            
            val sb = StringBuilder()
            results.forEach { r ->
                val icon = if (r.passed) "✅" else "❌"
                // Each result becomes a status line, an indented detail line that may span two
                // lines for network quality, and then a blank line.
                sb.appendLine("$icon ${r.test}")
                sb.appendLine("   ${r.detail}")
                sb.appendLine()
            }
            
            val allPassed = results.all { it.passed }
            if (allPassed) {
                sb.appendLine("🟢 All tests passed! Your connection looks good.")
            } else {
                sb.appendLine("🔴 Some tests failed. Check your internet connection.")
            }
            
            // trim removes the final line break so that the dialog text does not end with empty
            // space.
            dialog.setMessage(sb.toString().trim())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
        }
    }
}
