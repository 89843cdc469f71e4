/*
 * Event card that shows a cover image and opens the cover's URI on tap through
 * DeepLinkIntentFactory.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.loadImage

/**
 * A cover picture; a tap opens its link.
 */
class CoverVentiCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_cover_venti

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // With no cover, the method returns before any listener is set, so a recycled view keeps
        // an earlier cover's click handler.
        val cover = event.cover ?: return
        view.findViewById<ImageView>(R.id.cover).loadImage(cover.cover?.url)
        view.setOnClickListener { DeepLinkIntentFactory(cover.uri).open(view.context) }
    }
}
