/*
 * Keeps muted, paused ExoPlayer instances loading streams for the channels most likely to be
 * picked next, so a channel switch can start from a player that is already buffering.
 * prebufferAround picks the channels on either side of the current index, wrapping at the ends,
 * plus the destination most often reached from it according to the counts kept by
 * recordTransition. It then releases players outside that set and builds players for new entries.
 * A caller takes a player with getPrebufferedPlayer, which removes it from the map. releaseAll and
 * destroy free whatever is left.
 */
package com.belletia.app.engine

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PrebufferEngine(private val context: Context) {

    companion object {
        private const val TAG = "PrebufferEngine"
        private const val MAX_PREBUFFER = 2
        
        @Volatile private var instance: PrebufferEngine? = null
        
        /**
         * Shares one engine built from the application context, so no activity context is kept
         * alive by the shared instance.
         */
        fun get(context: Context): PrebufferEngine {
            return instance ?: synchronized(this) {
                PrebufferEngine(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prebufferedPlayers = mutableMapOf<Int, ExoPlayer>()
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val channelTransitions = mutableMapOf<Int, MutableMap<Int, Int>>()

    fun prebufferAround(currentIndex: Int, streamUrls: List<String>, streamNames: List<String>) {
        val indicesToPrebuffer = linkedSetOf<Int>()
        
        // With five URLs, index 0 gives prev 4 and next 1, and index 4 gives next 0. With one URL
        // both are 0, the current index, and are skipped below.
        val prevIndex = if (currentIndex > 0) currentIndex - 1 else streamUrls.size - 1
        val nextIndex = if (currentIndex < streamUrls.size - 1) currentIndex + 1 else 0
        indicesToPrebuffer.add(prevIndex)
        indicesToPrebuffer.add(nextIndex)
        
        // Counts can name indices from an earlier, longer list, so the prediction is used only if
        // it falls inside this list.
        val predictedNext = getPredictedNext(currentIndex)
        if (predictedNext >= 0 && predictedNext < streamUrls.size) {
            indicesToPrebuffer.add(predictedNext)
        }
        
        // Keeps a player for the current index as well as for the chosen set.
        val toRemove = prebufferedPlayers.keys.filter { 
            it !in indicesToPrebuffer && it != currentIndex 
        }
        toRemove.forEach { idx ->
            prebufferedPlayers[idx]?.release()
            prebufferedPlayers.remove(idx)
        }
        
        // The linked set drops duplicates and keeps the order prev, next, predicted.
        for (idx in indicesToPrebuffer) {
            if (idx == currentIndex) continue
            if (prebufferedPlayers.containsKey(idx)) continue
            // An empty list yields prev -1 and next 0, and both fail this check.
            if (idx < 0 || idx >= streamUrls.size) continue
            
            try {
                val url = streamUrls[idx]
                val player = ExoPlayer.Builder(context).build()
                
                val httpFactory = DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(10000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent("TvCentral/1.0")
                val dataFactory = DefaultDataSource.Factory(context, httpFactory)
                
                val mediaSource = when {
                    // URLs containing ".m3u8" or "/live/" are loaded as HLS, and all others as
                    // progressive media.
                    url.contains(".m3u8", true) -> {
                        HlsMediaSource.Factory(dataFactory).createMediaSource(
                            MediaItem.fromUri(Uri.parse(url)))
                    }
                    url.contains("/live/", true) -> {
                        HlsMediaSource.Factory(dataFactory).createMediaSource(
                            MediaItem.fromUri(Uri.parse(url)))
                    }
                    else -> {
                        ProgressiveMediaSource.Factory(dataFactory).createMediaSource(
                            MediaItem.fromUri(Uri.parse(url)))
                    }
                }
                
                player.setMediaSource(mediaSource)
                // prepare starts loading, while playWhenReady false and zero volume keep the
                // player silent until it is taken.
                player.prepare()
                player.playWhenReady = false
                player.volume = 0f
                
                prebufferedPlayers[idx] = player
                Log.d(TAG, "Pre-buffering channel $idx: ${streamNames.getOrNull(idx) ?: "Unknown"}")
                
            } catch (e: Exception) {
                // The index stays absent from the map, so the next call tries it again.
                Log.w(TAG, "Failed to prebuffer channel $idx: ${e.message}")
            }
        }
    }

    fun getPrebufferedPlayer(index: Int): ExoPlayer? {
        // Removing the player passes ownership to the caller, so the engine will not release it
        // later. A second call for the same index returns null.
        return prebufferedPlayers.remove(index)
    }

    fun isPrebuffered(index: Int): Boolean {
        return prebufferedPlayers.containsKey(index)
    }

    fun recordTransition(fromIndex: Int, toIndex: Int) {
        val fromMap = channelTransitions.getOrPut(fromIndex) { mutableMapOf() }
        // Recording 3→7 twice and 3→2 once leaves {7: 2, 2: 1} under key 3.
        fromMap[toIndex] = (fromMap[toIndex] ?: 0) + 1
    }

    private fun getPredictedNext(currentIndex: Int): Int {
        val transitions = channelTransitions[currentIndex] ?: return -1
        // On a tie, the first destination recorded wins, because mutableMapOf keeps insertion
        // order. Returns -1 when there is no history.
        return transitions.maxByOrNull { it.value }?.key ?: -1
    }

    fun releaseAll() {
        // Frees only the players, so the transition counts survive.
        prebufferedPlayers.values.forEach { it.release() }
        prebufferedPlayers.clear()
    }

    fun destroy() {
        releaseAll()
        scope.cancel()
    }
}
