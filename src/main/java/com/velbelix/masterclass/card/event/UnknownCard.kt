/*
 * Inflates card_unknown and adds no binding, so any event type without its own card is drawn as
 * that fixed layout.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * An event of a type this version does not know: a line that says so.
 */
class UnknownCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_unknown
}
