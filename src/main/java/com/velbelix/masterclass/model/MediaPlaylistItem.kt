/*
 * Models playlist lessons with playback progress. ServerMediaPlaylistItemProgress keeps that
 * progress in private shared preferences. Call syncProgress after loading an item to restore its
 * position. Call reportProgress after updatePosition to save it.
 */
package com.velbelix.masterclass.model

import android.content.Context

/**
 * One item of a playlist (a lesson): key is unique in its playlist; position and
 * latestProgressUpdated (ms) tell how far it was played and when.
 */
data class MediaPlaylistItem(
    val key: String = "",
    val docId: Long = 0,
    val title: String? = null,
    val desc: String? = null,
    val label: String? = null,
    val cover: String? = null,
    val durationSeconds: Int = 0,
    val isTrailer: Boolean = false,
    val isSample: Boolean = false,
    var cardConfig: CardConfig? = null,
    val sectionsEvent: Event? = null,
    var positionSeconds: Int = 0,
    var latestProgressUpdated: Long = 0
) : Renderable {

    /**
     * For example, 50 of 200 seconds gives 0.25, and 250 of 200 is capped at 1. A duration of 0
     * gives 0 instead of dividing by zero.
     */
    val progress: Float
        get() = if (durationSeconds > 0) minOf(1f, positionSeconds.toFloat() / durationSeconds) else 0f

    /**
     * An item with no duration is never complete.
     */
    val isCompleted: Boolean
        get() = durationSeconds > 0 && positionSeconds >= durationSeconds

    /**
     * Both key and docId must match; a null item is never the same.
     */
    fun isSame(item: MediaPlaylistItem?) = item != null && key == item.key && docId == item.docId

    /**
     * Records that the item was played up to positionSeconds (when given) just now.
     */
    fun updatePosition(positionSeconds: Int?) {
        // A null position keeps the old one, but the time is still stamped below.
        positionSeconds?.let { this.positionSeconds = it }
        latestProgressUpdated = System.currentTimeMillis()
    }
}

/**
 * Keeps the playing progress of playlist items, per item, for the next time they are loaded.
 */
class ServerMediaPlaylistItemProgress(context: Context) {

    private val preferences = context.getSharedPreferences("media_progress", Context.MODE_PRIVATE)

    /**
     * Keys combine the document and item. For example, docId 42 and key "a" give "42/a", so the
     * stored keys are "42/a/position" and "42/a/updated".
     */
    private fun MediaPlaylistItem.prefKey() = "$docId/$key"

    fun syncProgress(item: MediaPlaylistItem) {
        // When nothing is stored, the item keeps its current values, since they are the defaults.
        item.positionSeconds = preferences.getInt(item.prefKey() + "/position", item.positionSeconds)
        item.latestProgressUpdated = preferences.getLong(item.prefKey() + "/updated", item.latestProgressUpdated)
    }

    fun reportProgress(item: MediaPlaylistItem) {
        // apply() writes in the background, so the call returns before the values reach disk.
        preferences.edit()
            .putInt(item.prefKey() + "/position", item.positionSeconds)
            .putLong(item.prefKey() + "/updated", item.latestProgressUpdated)
            .apply()
    }
}

/**
 * One quality version of a video and its url.
 */
data class MediaPlayUrl(val version: String? = null, val url: String? = null)

/**
 * The timed text of a track.
 */
class Lyrics {
    /**
     * start is the time of the line; text is the line itself.
     */
    data class Item(val start: Long = 0, val text: String = "")
}
