/*
 * Binds a full-screen cover card for an event. It runs the base EventCard binding first, then
 * works from the event's cover, if it has one. It loads the cover image and makes both the whole
 * card and its more button open the cover's deep link.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.loadImage

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Takes the same parent and optional holder as EventCard and passes them straight through.
 */
class CoverFullscreenCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_cover_fullscreen

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        // With no cover, this method loads no image and attaches no click handlers.
        event.cover?.let { cover ->
            view.findViewById<ImageView>(R.id.cover).loadImage(cover.cover?.url)
            // Click handlers run as coroutines
            view.onClick {
                // The intent is built at click time from cover.uri, which is captured when the
                // view is bound.
                DeepLinkIntentFactory(cover.uri).open(view.context)
            }

            // The "more" button opens the cover's own cover.uri too.
            view.findViewById<TextView>(R.id.more).onClick {
                DeepLinkIntentFactory(cover.uri).open(view.context)
            }
        }
    }
}
