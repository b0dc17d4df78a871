package com.belletia.app.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Records one stream at a time: the bytes at the stream URL are copied into
 * files/recordings/<name>_<time>.ts until stopRecording or the end of the stream.
 */
object RecordingService {
    private const val TAG = "RecordingService"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // a live stream has no end
        .build()

    @Volatile private var call: Call? = null

    /** The file of the current or last recording. */
    @Volatile var currentFile: File? = null
        private set

    fun isRecording(): Boolean = call != null

    fun startRecording(context: Context, url: String, name: String) {
        if (isRecording()) return
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = File(dir, "${safeName}_${System.currentTimeMillis()}.ts")
        val newCall = client.newCall(Request.Builder().url(url).build())
        call = newCall
        currentFile = file
        Thread {
            try {
                newCall.execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    response.body?.byteStream()?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                }
            } catch (e: Exception) {
                // Cancelling the call by stopRecording also lands here; what was written stays.
                Log.w(TAG, "Recording of $name ended: ${e.message}")
            } finally {
                if (call === newCall) call = null
            }
        }.start()
    }

    fun stopRecording(context: Context) {
        call?.cancel()
        call = null
        Log.d(TAG, "Recording stopped: ${currentFile?.relativeTo(context.filesDir)}")
    }
}
