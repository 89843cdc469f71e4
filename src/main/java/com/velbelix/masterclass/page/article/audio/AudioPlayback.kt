/*
 * Wraps a single MediaPlayer. play first releases any previous player, then prepares the new url
 * asynchronously and starts it once ready. Completion and stop both release the player and clear
 * url, so a null url means nothing is playing.
 */
package com.velbelix.masterclass.page.article.audio

import android.media.MediaPlayer
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

/**
 * Plays one audio url at a time.
 */
class AudioPlayback : AnkoLogger {

    private var player: MediaPlayer? = null

    var url: String? = null
        private set

    fun play(url: String?) {
        stop()
        // A null url leaves the playback stopped.
        url ?: return
        this.url = url
        try {
            player = MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { it.start() }
                // Completion calls stop, so url returns to null after the audio ends.
                setOnCompletionListener { stop() }
                prepareAsync()
            }
        } catch (e: Exception) {
            error("audio $url failed", e)
        }
    }

    fun stop() {
        player?.release()
        player = null
        url = null
    }
}
