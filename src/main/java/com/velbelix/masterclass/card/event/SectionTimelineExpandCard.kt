/*
 * Renders a timeline row that shows how many items are not yet finished and lets the user expand
 * hidden entries. After the base binding, bind picks a dashed or solid connector line, fills in
 * the count text, and makes the expand area visible. A click on that area sends "expandHidden"
 * with the event to the holder, which must do the actual expanding.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Timeline card showing the unread count; a click sends "expandHidden" to the holder.
 */
class SectionTimelineExpandCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        // Layout style
        if (event.cardConfig?.positionStyle == "positionAsSingle") {
            view.findViewById<ImageView>(R.id.line_from).setBackgroundResource(R.drawable.line_dash_vertical)
        } else {
            view.findViewById<ImageView>(R.id.line_from).setBackgroundResource(R.drawable.line_solid_vertical)
        }

        // Unread count
        view.findViewById<TextView>(R.id.expand_title).apply {
            text = view.context.getString(R.string.format_make_but_not_read_count, event.unfinishNumber)
        }

        view.findViewById<LinearLayout>(R.id.expand_article_layout).apply {
            visibility = View.VISIBLE
            onClick {
                // Notify the holder
                holder?.onEvent("expandHidden", event)
            }
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_section_timeline_expand
    }
}
