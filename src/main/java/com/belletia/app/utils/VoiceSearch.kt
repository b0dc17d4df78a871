package com.belletia.app.utils

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.speech.RecognizerIntent

/**
 * Search text that arrives by voice: a system search intent, or a speech-recognition result.
 */
object VoiceSearch {
    const val REQUEST_CODE = 4201

    /** The query of an ACTION_SEARCH intent (TV voice search); null for any other intent. */
    fun getSearchQuery(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_SEARCH) return null
        return intent.getStringExtra(SearchManager.QUERY)?.takeIf { it.isNotBlank() }
    }

    /** The best match of a recognizer result for REQUEST_CODE; null when cancelled or empty. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): String? {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return null
        return data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
    }
}
