/*
 * Card for SingleLineItem models laid out as a key-value row, with an optional leading icon and a
 * trailing arrow.
 */
package com.velbelix.masterclass.card.base

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder

/**
 * Each bind resets icon visibility, both texts, the value's weight and the arrow. Only a hidden
 * icon's old image is carried over from a recycled row.
 */
class SingleLineItemHolder(parent: ViewGroup, holder: CardHolder<SingleLineItem>?) : Card<SingleLineItem>(parent, holder) {

    override fun layoutResId() = R.layout.card_single_line_item

    override fun bind(view: View, model: SingleLineItem, position: Int) {
        super.bind(view, model, position)
        view.findViewById<ImageView>(R.id.icon).apply {
            isVisible = model.icon != null
            model.icon?.let { setImageResource(it) }
        }
        view.findViewById<TextView>(R.id.key).text = model.key
        view.findViewById<TextView>(R.id.value).apply {
            text = model.value
            // A null typeface selects the default family in the given style, so a bold row and a
            // normal row differ only in weight.
            setTypeface(null, if (model.highlight) Typeface.BOLD else Typeface.NORMAL)
        }
        view.findViewById<ImageView>(R.id.arrow).isVisible = model.clickable
    }
}
