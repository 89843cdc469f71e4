/*
 * Fills a timeline section header from an event. The date text joins the formatted timestamp with
 * a sunrise or sunset tag, and the dot icon switches between light and dark mode images;
 * event.isDay drives both choices.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.DateFormatter

/**
 * Timeline section header showing the date and a day or night tag.
 */
class SectionTimelineHeaderCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        val date = event.timestamp.run { DateFormatter.format(this, true) }
        val tag = view.context.getString(if (event.isDay) R.string.tag_sunrise else R.string.tag_sunset)
        view.findViewById<TextView>(R.id.date).apply {
            // For a day event, this reads as the formatted date, a spaced middle dot, then the
            // tag_sunrise string.
            text = "$date · $tag"
        }

        // Day or night icon
        view.findViewById<ImageView>(R.id.header_dot).apply {
            setImageResource(if (event.isDay) R.drawable.ic_baseline_light_mode_24 else R.drawable.ic_baseline_dark_mode_24)
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_section_timeline_header
    }
}
