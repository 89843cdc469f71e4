/*
 * Inflates card_hidden and adds no binding of its own, so nothing of the event shows on top of the
 * base card's binding.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * A hidden event takes no room in its list.
 */
class HiddenCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_hidden
}
