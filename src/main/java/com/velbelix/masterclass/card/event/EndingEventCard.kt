/*
 * Event card that adds only a layout to EventCard, with no bind of its own.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * The end of a list.
 */
class EndingEventCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_ending
}
