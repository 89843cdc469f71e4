/*
 * Fills a LinearLayout with one card per event, in list order. The given CardFactory picks each
 * card's class, then the card is created, bound and added. The carousel, list and swiper cards in
 * this package all fill their item containers through this function.
 */
package com.velbelix.masterclass.card.event

import android.widget.LinearLayout
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import kotlin.reflect.KClass

/**
 * Fills the container with a card for each event, of the class the factory picks for it; width,
 * when given, is the width of each card.
 */
internal fun LinearLayout.showEventCards(events: List<Event>, factory: CardFactory<Event>, holder: CardHolder<Event>?, width: Int? = null) {
    // Clearing first means a rebind replaces the old cards instead of adding to them.
    removeAllViews()
    events.forEachIndexed { i, event ->
        @Suppress("UNCHECKED_CAST")
        val card = factory.card(factory.cardClass(event) as KClass<Card<Event>>, this, holder)
        card.bind(card.containerView, event, i)
        // Null keeps the layout's own width; otherwise the containerView must already have layout
        // params, or this line throws.
        width?.let { card.containerView.layoutParams.width = it }
        addView(card.containerView)
    }
}
