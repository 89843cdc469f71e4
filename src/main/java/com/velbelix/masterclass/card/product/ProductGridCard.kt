/*
 * Binds a product's name, price and description into a grid cell. A tap reports the product to the
 * card holder as a "selectionChanged" event, so the screen holding the grid decides what a choice
 * means.
 */
package com.velbelix.masterclass.card.product

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Product

/**
 * A product in a grid of products: its name, price and description; a tap tells the holder it
 * was chosen ("selectionChanged").
 */
class ProductGridCard(parent: ViewGroup, holder: CardHolder<Product>?) : Card<Product>(parent, holder) {

    override fun layoutResId() = R.layout.card_product_grid

    override fun bind(view: View, model: Product, position: Int) {
        super.bind(view, model, position)
        view.findViewById<TextView>(R.id.title).text = model.displayName
        view.findViewById<TextView>(R.id.price).text = model.priceDesc
        view.findViewById<TextView>(R.id.description).text = model.description
        // The listener is replaced on every bind, so a reused view always reports the product it
        // last showed. With a null holder, a tap does nothing.
        view.setOnClickListener { holder?.onEvent("selectionChanged", model) }
    }
}
