/*
 * Taller variant of the inline note card, fixed to collapsible Light style. It widens each
 * annotation view's side padding to the theme marginGrid. Binding skips the base bind and adds the
 * single note's annotations later, on the view's message queue.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.theme.ThemeColors

import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event

open class NoteTallInlineCard(
    parent: ViewGroup,
    holder: CardEventListener<Event>?
) :
    NoteInlineCard(parent, holder, supportCollapse = true, style = NoteCardStyle.Light) {
    override fun layoutResId(): Int = R.layout.card_note_venti_inline

    override fun createAnnotationView(container: ViewGroup): View {
        val view = super.createAnnotationView(container)
        val horizonPadding = ThemeColors.instance.attrDimension(view.context, R.attr.marginGrid)
        // Only the left and right padding change; top and bottom keep the values set by the parent
        // class.
        view.setPadding(horizonPadding, view.paddingTop, horizonPadding, view.paddingBottom)
        return view
    }

    override fun bind(view: View, event: Event, position: Int) {
        // Runs after the current frame's work via post, with highlighting off and the flat layout
        // not forced.
        view.post {
            addAnnotationsToView(
                view.findViewById<LinearLayout>(R.id.annotation_container),
                listOf(event.note!!),
                forceFlat = false,
                disableHighLight = true
            )
        }
    }
}
