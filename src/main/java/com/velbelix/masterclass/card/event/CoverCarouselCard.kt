/*
 * Event card that shows a section's name and lays out the section's events as inner cards in a
 * LinearLayout.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors

/**
 * A titled row of covers.
 */
class CoverCarouselCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_carousel

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        view.findViewById<TextView>(R.id.title).text = event.section?.name
        // The inner cards get a fresh EventCardFactory, this card's holder, and 280 dp in pixels.
        // A missing section yields an empty list.
        view.findViewById<LinearLayout>(R.id.items).showEventCards(event.section?.events.orEmpty(), EventCardFactory(), holder, ThemeColors.instance.dpToPx(280).toInt())
    }
}
