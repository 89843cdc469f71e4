/*
 * Binds the lecture card after the shared EventCard binding by copying the article's title and
 * summary into the title and description views. The lecture event the course page creates carries
 * the course's own article, so this card shows the course title and summary; a missing value
 * empties its view.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

/**
 * The course's lecture notes: the workbook label, the article's title and its summary.
 */
class CourseLectureCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_course_lecture

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        view.findViewById<TextView>(R.id.title).text = model.article?.title
        view.findViewById<TextView>(R.id.description).text = model.article?.summary
    }
}
