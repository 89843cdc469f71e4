/*
 * Binds a section event as a carousel of user cards. Each card is 280dp wide. Every item can be
 * forced into one style before EventCardFactory picks its card class.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors

/**
 * A titled row of users; itemStyle, when given, is the style they are drawn in, else each keeps
 * its own.
 */
open class ListUserCarouselCard(parent: ViewGroup, holder: CardHolder<Event>?, private val itemStyle: String?) :
    EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_carousel

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        view.findViewById<TextView>(R.id.title).text = event.section?.name
        // copy() makes new events, so the section's own events keep their styles. For example,
        // with itemStyle "x", an item of style "y" is drawn as "x"; with itemStyle null, it stays
        // "y".
        val users = event.section?.events.orEmpty().map { it.copy(style = itemStyle ?: it.style) }
        // The fixed 280dp width is converted to pixels for the current screen density, so each
        // user card has the same width.
        view.findViewById<LinearLayout>(R.id.items)
            .showEventCards(users, EventCardFactory(), holder, ThemeColors.instance.dpToPx(280).toInt())
    }
}
