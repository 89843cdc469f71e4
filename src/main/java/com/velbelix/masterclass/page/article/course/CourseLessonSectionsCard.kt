/*
 * Rebuilds a vertical container of section rows on each bind. Every note of the model becomes a
 * CourseLessonSectionCard that shares this card's holder and is bound to a note event at the
 * note's index.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

/**
 * The sections of the playing lesson: a row for each of its notes.
 */
class CourseLessonSectionsCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_course_lesson_sections

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        val container = view.findViewById<LinearLayout>(R.id.container)
        // Old rows are removed first because a recycled card still holds the rows of its previous
        // model; null notes leave the container empty.
        container.removeAllViews()
        model.notes?.forEachIndexed { i, note ->
            val row = CourseLessonSectionCard(container, holder)
            // Each row's model wraps the note in an event of type "note" carrying the note's id.
            row.bind(row.containerView, Event("note", note.id, note = note), i)
            container.addView(row.containerView)
        }
    }
}
