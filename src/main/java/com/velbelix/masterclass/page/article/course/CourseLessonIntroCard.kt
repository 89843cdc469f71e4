/*
 * Fills the lesson intro card with the event's title, subtitle and content, plus a workbook label.
 * The workbook action row appears only when the event has a docId, and tapping it opens that
 * document in ArticleActivity.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.util.toVisibility
import org.jetbrains.anko.sdk27.coroutines.onClick

class CourseLessonIntroCard(val parent: ViewGroup, holder: CardHolder<Event>?) :
    EventCard(parent, holder) {
    override fun layoutResId(): Int {
        return R.layout.card_course_lesson_intro
    }

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)

        val text = model.text

        view.findViewById<TextView>(R.id.title).text = text?.title

        view.findViewById<TextView>(R.id.subtitle).text = text?.subtitle

        view.findViewById<TextView>(R.id.description).text = text?.content

        // Falls back to the generic workbook label when the event has no article or the article
        // has no title.
        view.findViewById<TextView>(R.id.workbook_title).text = model.article?.title
            ?: view.context.getString(
                R.string.label_workbook_lecture
            )

        // Hiding the action when docId is null keeps the row from offering a tap that would do
        // nothing.
        view.findViewById<ConstraintLayout>(R.id.action).visibility =
            (model.docId != null).toVisibility()

        view.findViewById<ConstraintLayout>(R.id.action).onClick {
            // Rechecks docId at tap time and ignores the tap when it is null.
            val docId = model.docId ?: return@onClick
            ArticleActivity.start(view.context, docId)
        }
    }
}
