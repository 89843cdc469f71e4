/*
 * Fills a product unlock card with the event's product name, description, yearly price and action
 * button, and sends a tap on the button to the membership screen through a deep link intent. When
 * the event has no product, nothing is bound.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.appendText
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.jetbrains.anko.sdk27.coroutines.onClick

class ArticleProductUnlockCard(parent: ViewGroup, listener: CardEventListener<Event>?) :
    EventCard(parent, listener) {

    override fun bind(view: View, event: Event, position: Int) {
        // With a null product this block is skipped, so a recycled view keeps whatever text it
        // showed before.
        event.product?.let { product ->
            view.findViewById<TextView>(R.id.title).text = product.displayName
            view.findViewById<TextView>(R.id.description).text = product.description
            // The price is built as a spannable so the amount and the per-year suffix can be
            // appended separately, the amount with the extra flag set.
            view.findViewById<TextView>(R.id.price).text = SpannableStringBuilder().apply {
                appendText(view.context, product.priceDesc.toString(), true)
                appendText(view.context, " / 年")
            }
            view.findViewById<ExtendedFloatingActionButton>(R.id.action).apply {
                text = product.actionTip
                // The click target is always the membership screen; the product itself is not
                // passed along.
                onClick {
                    view.context.startActivity(DeepLinkIntentFactory.membershipIntent(view.context))
                }
            }
        }
    }

    override fun layoutResId(): Int = R.layout.card_product_unlock
}
