/*
 * Binds an event card that shows the event's normalText as a title. It has a chip that sends a
 * "refreshParent" event back to the card's holder.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.google.android.material.chip.Chip

class LastReadHitCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_last_read_hit

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        view.findViewById<TextView>(R.id.title).text = event.normalText
        view.findViewById<Chip>(R.id.action).setOnClickListener {
            // With a null holder the click does nothing; the holder decides what a refresh means.
            holder?.onEvent("refreshParent", event)
        }
    }

}
