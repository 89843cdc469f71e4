/*
 * Fills a topic info card from an Event's topic after the base EventCard binding. The card shows a
 * hashtag-prefixed type label, the title, an optional description and a participant line.
 */
package com.velbelix.masterclass.page.topic.card

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

class TopicInfoCard(parent: ViewGroup, holder: CardEventListener<Event>?) :
    EventCard(parent, holder) {

    override fun layoutResId(): Int {
        return R.layout.card_topic_info
    }

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // A null topic throws NullPointerException, so only Events that carry a topic belong on
        // this card.
        val topic = model.topic!!
        // For example, a typeText of "Art" is shown as "#Art".
        view.findViewById<TextView>(ViewIds.type).text = "#${topic.typeText}"
        view.findViewById<TextView>(ViewIds.title).text = topic.title
        // Visibility is set on both branches, so a view hidden by an earlier bind shows again once
        // content is present.
        if (topic.content.isNotEmpty()) {
            view.findViewById<TextView>(ViewIds.description).text = topic.content
            view.findViewById<TextView>(ViewIds.description).visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so an empty description takes no space in the layout.
            view.findViewById<TextView>(ViewIds.description).visibility = View.GONE
        }
        view.findViewById<TextView>(ViewIds.meta).run {
            val participantNumber = topic.participantNumber
            // Zero shows the nobody-joined hint instead of a count. For example, 12 is passed as
            // the string "12" into the format resource.
            text = if (participantNumber != 0) {
                view.context.getString(
                    R.string.format_participants_number,
                    participantNumber.toString()
                )
            } else {
                view.context.getString(R.string.hint_nobody_join)
            }
        }
    }
}
