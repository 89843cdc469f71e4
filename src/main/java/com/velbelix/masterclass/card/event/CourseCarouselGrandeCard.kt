/*
 * Shows one lesson from an event's video items as a large card. It picks the latest playing item
 * or falls back to the first. A lesson binder draws that item, and it reports "playVideo" taps
 * back through a listener that opens the matching article section.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylist
import com.velbelix.masterclass.model.MediaPlaylistItem

open class CourseCarouselGrandeCard(parent: ViewGroup, listener: CardEventListener<Event>?) :
    EventCard(parent, listener) {

    /**
     * Stored so the listener below can get a context when a lesson is tapped.
     */
    private val parent: ViewGroup = parent

    /**
     * Must be declared before binder, since binder's initializer receives it and would otherwise
     * get null.
     */
    val mediaItemHolder: CardEventListener<MediaPlaylistItem> = object : CardEventListener<MediaPlaylistItem> {
        override fun onEvent(event: String, model: MediaPlaylistItem) {
            if (event == "playVideo") {
                openArticle(parent.context, model.docId, sectionKey = model.key)
            }
        }

        // Always answers null, so the binder gets no state back through queries.
        override fun queryEvent(event: String): MediaPlaylistItem? {
            return null
        }
    }
    /**
     * Open and mutable so subclasses can swap in a binder with other display flags.
     */
    open var binder = CourseLessonBinder(
        mediaItemHolder,
        showDurationBadge = true,
        showAuthor = false,
        showBadge = true,
        needPlayingState = false,
        showDetail = false
    )

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        val items = event.toVideoItems()
        // If no item counts as playing, index 0 is used, e.g. three items with none playing shows
        // the first.
        val playingIndex = MediaPlaylist.findLatestPlayingIndex(items) ?: 0
        // An empty item list returns here, leaving only what the superclass bound.
        val item = items.getOrNull(playingIndex) ?: return
        binder.bind(view, item, event)
    }

    override fun layoutResId(): Int = R.layout.card_course_lesson
}
