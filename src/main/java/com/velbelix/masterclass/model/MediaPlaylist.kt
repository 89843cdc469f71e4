/*
 * Holds an ordered list of media items and a cursor into it. On load it places the cursor on the
 * non-trailer with the newest progress update. It then moves the cursor forward, back, to a chosen
 * item or past completed ones, and reports playback progress for the current item. When
 * progressStrategy is 1, a server reporter syncs each item on load and receives updates from
 * reportProgress; otherwise neither happens.
 */
package com.velbelix.masterclass.model

import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.FrappuccinoApp

class MediaPlaylist(private val config: Config = Config()) {
  /**
   * media progress sync/reporting
   */
  private val progressReporter = when (config.progressStrategy) {
    1 -> {
      ServerMediaPlaylistItemProgress(FrappuccinoApp.getApp())
    }
    else -> {
      null
    }
  }

  val items = mutableListOf<MediaPlaylistItem>()
  /**
   * Can point past the end, for example after clear(); current() then returns null.
   */
  private var playingIndex = 0

  data class Config(
      val skipCompletedItems: Boolean = true,
      val progressStrategy: Int = 1
  )

  fun clear() {
    items.clear()
  }

  fun loadAsVideo(event: Event) {
    load(event.toVideoItems())
  }

  fun loadAsPodcast(event: Event) {
    // todo
  }

  fun loadAsAudio(event: Event) {
    // todo
  }

  fun load(listItems: List<MediaPlaylistItem>) {
    items.clear()
    items += listItems
    for (item in listItems) {
      progressReporter?.syncProgress(item)
    }
    // Falls back to index 0 when every item is a trailer or the list is empty.
    playingIndex = items.indexOfFirst { !it.isTrailer }.takeIf { it >= 0 } ?: 0
    // Overrides the default, e.g. [trailer, A, B] with B updated last puts the cursor at 2.
    findLatestPlayingIndex(items)?.let {
      playingIndex = it
    }
  }

  fun find(key: String): MediaPlaylistItem? {
    return items.find { it.key == key }
  }

  val currentIndex: Int
    get() = playingIndex

  private fun startFrom(index: Int): MediaPlaylistItem? {
    // Returns the first item at or after index that is not completed, or null when all are
    // completed; e.g. index 1 in [done, done, open] starts 2.
    if (config.skipCompletedItems) {
      if (index >= items.size) {
        return null
      }
      for ((i, v) in items.subList(index, items.size).withIndex()) {
        if (v.isCompleted) {
          continue
        }
        // i counts from the sublist start, so index is added back.
        return start(i + index)
      }
      return null
    } else {
      return start(index)
    }
  }

  fun start(index: Int): MediaPlaylistItem? {
    playingIndex = index
    // TODO boundaries check
    return current()
  }

  fun startTrailer(): MediaPlaylistItem? {
    val index = items.indexOfFirst { it.isTrailer }
    if (index < 0) {
      return null
    }
    return startFrom(index)
  }

  fun startFor(item: MediaPlaylistItem?): MediaPlaylistItem? {
    if (item == null) {
      return null
    }
    // Matches by isSame, not equality; null when no item matches.
    return items.withIndex().find { it.value.isSame(item) }?.index?.let { start(it) }
  }

  fun startCurrent(): MediaPlaylistItem? {
    // Keeps the cursor and returns its item when no later item is left to resume.
    return resume() ?: current()
  }

  fun resume(): MediaPlaylistItem? {
    return startFrom(playingIndex)
  }

  fun prev(): MediaPlaylistItem? {
    if (playingIndex <= 0) {
      return null
    }
    playingIndex--
    return current()
  }

  fun next(): MediaPlaylistItem? {
    if (playingIndex >= items.size - 1) {
      return null
    }
    playingIndex++
    return current()
  }

  fun current(): MediaPlaylistItem? {
    return when {
      playingIndex < 0 -> {
        null
      }
      playingIndex < items.size -> {
        items[playingIndex]
      }
      else -> {
        null
      }
    }
  }

  fun fetchTrailer(): MediaPlaylistItem? {
    return items.find { it.isTrailer }
  }

  /**
   * With the cursor at 2 of 4 items this gives 0.5, or 0.75 when asCompleted.
   */
  fun totalProgress(asCompleted: Boolean = false): Float {
    return if (items.isEmpty()) {
      (if (asCompleted) 1 else 0).toFloat()
    } else {
      (playingIndex + if (asCompleted) 1 else 0).toFloat() / items.size.toFloat()
    }
  }

  val nextItems: List<MediaPlaylistItem>
    get() {
      return if (playingIndex + 1 >= items.size) {
        emptyList()
      } else {
        items.subList(playingIndex + 1, items.size)
      }
    }

  fun reportProgress(positionSeconds: Int? = null) {
    current()?.let { item ->
      item.updatePosition(positionSeconds)
      progressReporter?.reportProgress(item)
    }
  }

  val userUnlockPlaylistItem: List<MediaPlaylistItem>
    get() {
      // Drops trailers, keeps samples only without full access, and keeps every other item.
      return items.filter {
        if (it.isTrailer) {
          false
        } else {
          if (it.isSample) {
            !AccountManager.instance.hasFullAccess()
          } else {
            // regular item
            true
          }
        }
      }
    }

  companion object {
    fun findLatestPlaying(items: List<MediaPlaylistItem>): MediaPlaylistItem? {
      return findLatestPlayingIndex(items)?.let { items[it] }
    }

    /**
     * Ties keep the earlier index; returns null when no non-trailer has a timestamp above 0.
     */
    fun findLatestPlayingIndex(items: List<MediaPlaylistItem>): Int? {
      var lastProgressUpdated = 0L
      return items.foldIndexed<MediaPlaylistItem, Int?>(null) { index, latestIndex, item ->
        if (!item.isTrailer && item.latestProgressUpdated > lastProgressUpdated) {
          lastProgressUpdated = item.latestProgressUpdated
          index
        } else {
          latestIndex
        }
      }
    }
  }
}
