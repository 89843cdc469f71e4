/*
 * Shows a topic event's cover image on a card built on EventCard. bind runs the base EventCard
 * binding first. It then either clears the image when the topic has no cover or loads the cover
 * URL through loadImage.
 */
package com.velbelix.masterclass.page.topic.card

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

class TopicCoverCard(parent: ViewGroup, holder: CardEventListener<Event>?) :
    EventCard(parent, holder) {

    override fun layoutResId(): Int {
        return R.layout.card_topic_cover
    }

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // Assumes every Event bound here has a topic, since a null topic throws
        // NullPointerException.
        val topic = model.topic!!
        if (topic.cover.isEmpty()) {
            // Clearing matters when the view was bound before, so a cover-less topic does not keep
            // the previous image.
            view.findViewById<ImageView>(ViewIds.cover).setImageDrawable(null)
        } else {
            val coverView = view.findViewById<ImageView>(ViewIds.cover)
            coverView.loadImage(topic.cover)
        }
    }
}
