/*
 * Draws an EventItem as a card row: a title that is single-line or wrapped, and a divider shown or
 * hidden.
 */
package com.velbelix.masterclass.ui.list

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder

class EventHolder(parent: LinearLayout, holder: CardHolder<EventItem>?) : Card<EventItem>(parent, holder) {

    override fun layoutResId() = R.layout.card_event_item

    override fun bind(view: View, model: EventItem, position: Int) {
        // The base bind runs first; the title and divider are then set from the model.
        super.bind(view, model, position)
        view.findViewById<TextView>(R.id.title).apply {
            text = model.title
            isSingleLine = model.titleSingleLine
        }
        view.findViewById<View>(R.id.divider).isVisible = model.showDivider
    }
}
