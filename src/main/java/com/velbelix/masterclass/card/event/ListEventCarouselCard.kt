/*
 * Binds a section event as a carousel. The section name is the title, and the section's events
 * become item cards in the items container. EventItemCardFactory picks each item's card class.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * A titled row of articles, each drawn by the card EventItemCardFactory picks.
 */
class ListEventCarouselCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_carousel

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // A null section leaves the title empty.
        view.findViewById<TextView>(R.id.title).text = event.section?.name
        // A null section gives an empty list, so the row is simply cleared. A null width leaves
        // each item at the width its own layout gives.
        view.findViewById<LinearLayout>(R.id.items).showEventCards(event.section?.events.orEmpty(), EventItemCardFactory(), holder, null)
    }
}
