/*
 * Card for Event models that shows a list's name on a chip, after any added binders run.
 */
package com.velbelix.masterclass.card.base

import android.view.View
import android.view.ViewGroup
import com.google.android.material.chip.Chip
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * A list offered for choosing, as a chip with its name.
 */
class EventChipHolder(parent: ViewGroup, holder: CardHolder<Event>?) : Card<Event>(parent, holder) {

    override fun layoutResId() = R.layout.card_event_chip

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // When the event has no listInfo, the text is set to null, which clears what a recycled
        // view showed.
        containerView.findViewById<Chip>(R.id.icon_chip).text = model.listInfo?.name
    }
}
