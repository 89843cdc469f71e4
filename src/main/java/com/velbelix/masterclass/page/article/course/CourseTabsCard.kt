/*
 * Draws the course page's two tab labels and routes taps back through the holder. The holder's
 * "selectionChanged" event decides which label is coloured, and a tap emits a new one that carries
 * the tapped tab's name as its style.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors

/**
 * The course's tabs, intro and lessons: the selected one is coloured, a tap selects the other.
 */
class CourseTabsCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_course_tabs

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // Null when there is no holder or no such event yet; then neither tab name matches and
        // both labels are gray.
        val selected = holder?.queryEvent("selectionChanged")?.style
        listOf(R.id.tab_intro to CourseTab.Intro, R.id.tab_playlist to CourseTab.Playlist).forEach { (id, tab) ->
            view.findViewById<TextView>(id).apply {
                setTextColor(ThemeColors.instance.resolveColor(context, if (selected == tab.name) R.attr.colorThemeQingmang else R.attr.gray60))
                setOnClickListener { holder?.onEvent("selectionChanged", Event("tab", style = tab.name)) }
            }
        }
    }
}
