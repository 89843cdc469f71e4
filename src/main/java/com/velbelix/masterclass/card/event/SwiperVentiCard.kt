/*
 * Lays the section's events out as screen-wide cards in a horizontal scroll view. A dots indicator
 * card is kept in sync with the scroll position; it is created once, when the card is built, and
 * rebound on every bind.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * The events of its section side by side, a screen wide each, with dots telling which one shows.
 */
class SwiperVentiCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    /**
     * containerView must already be inflated when this initializer runs, since the indicator frame
     * is looked up in it. The indicator card is created without a holder.
     */
    private val indicator = SwiperNormalIndicatorCard(containerView.findViewById<FrameLayout>(R.id.indicator), null).also {
        containerView.findViewById<FrameLayout>(R.id.indicator).addView(it.containerView)
    }

    override fun layoutResId() = R.layout.card_swiper

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        val events = event.section?.events.orEmpty()
        // Every card is as wide as the display, so one scroll page equals one card.
        val width = view.resources.displayMetrics.widthPixels
        view.findViewById<LinearLayout>(R.id.items).showEventCards(events, EventCardFactory(), holder, width)
        indicator.bind(indicator.containerView, events.size, 0)
        // Page numbers given to refreshIndicator are 1-based; a fresh bind starts on the first
        // dot.
        indicator.refreshIndicator(indicator.containerView, 1)
        // The listener rounds to the nearest page and adds one. For example, with width 1080 and
        // scrollX 600, (600 + 540) / 1080 = 1, so dot 2 lights.
        view.findViewById<HorizontalScrollView>(R.id.scroll).setOnScrollChangeListener { _, scrollX, _, _, _ ->
            indicator.refreshIndicator(indicator.containerView, (scrollX + width / 2) / width + 1)
        }
    }
}
