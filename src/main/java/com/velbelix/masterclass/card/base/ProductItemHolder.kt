/*
 * Card for SingleLineItem models that shows a picture and a headline.
 */
package com.velbelix.masterclass.card.base

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder

/**
 * A line that presents a part of the product: its picture and a headline.
 */
class ProductItemHolder(parent: ViewGroup, holder: CardHolder<SingleLineItem>?) : Card<SingleLineItem>(parent, holder) {

    override fun layoutResId() = R.layout.card_product_item

    override fun bind(view: View, model: SingleLineItem, position: Int) {
        super.bind(view, model, position)
        // With no imageRes, the ImageView is left untouched, so a recycled view can keep an
        // earlier item's picture. The headline, by contrast, is always reset.
        model.imageRes?.let { view.findViewById<ImageView>(R.id.image).setImageResource(it) }
        view.findViewById<TextView>(R.id.headline).text = model.headline
    }
}
