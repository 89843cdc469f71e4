/*
 * Binds one lesson-section row from an Event's note. The shared EventCard binding runs first. This
 * card then writes the note's start time and cleaned annotation as the title and shows a link
 * action to logged-in users. It styles the row by selection state and passes row taps to the
 * listener as a "playVideoSection" event. If the event has no note, nothing past the base binding
 * is set.
 */
package com.velbelix.masterclass.page.article.course

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.article.ArticleActivity

import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.theme.ThemeColors

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The listener may be null, in which case row taps do nothing.
 */
class CourseLessonSectionCard(
    val parent: ViewGroup,
    holder: CardEventListener<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_course_lesson_section

    /**
     * Each branch below sets alpha, background, icon and action visibility explicitly, so a reused
     * view does not keep another row's look when a note is present.
     */
    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        model.note?.let { note ->
            // Start time followed by the annotation text with any URLs stripped out
            view.findViewById<TextView>(R.id.title).text =
            "${DateFormatter.formatTime(note.start)} ${
                note.annotation?.text?.let {
                    "(https?://(?:www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b(?:[-a-zA-Z0-9()@:%_+.~#?&//=]*))".toRegex().replace(
                        it, ""
                    )
                } ?: ""}"
            // Compared with true so that a null result counts as logged out and hides the action.
            if (AccountManager.instance.isLoggedIn() == true) {
                val clickEvents = note.referenceEvents
                // The action is visible only when the note has reference events. A tap opens the
                // article of the first one and does nothing if that event has no article.
                view.findViewById<TextView>(R.id.action).visibility = (!clickEvents.isEmpty()).toVisibility()
                view.findViewById<TextView>(R.id.action)
                    .onClick { clickEvents.firstOrNull()?.article?.let {
                        ArticleActivity.start(view.context, it.docId)
                    }
                }
            } else {
                view.findViewById<TextView>(R.id.action).visibility = View.GONE
            }
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "the note ${note.id} was selected " + model.isSelected)
            }
            // Only an explicit false dims the row. A null selection gets the full-opacity style,
            // alpha 1.0 rather than 0.8.
            if (model.isSelected == false) {
                view.findViewById<ImageView>(R.id.status).alpha = 0.8f
                view.findViewById<TextView>(R.id.title).alpha = 0.8f
                view.setBackgroundColor(ThemeColors.instance.colorRes(R.color.dayuCardColor1O50))
                view.findViewById<ImageView>(R.id.status)
                    .setImageResource(R.drawable.triangle_gray)
            } else {
                view.findViewById<ImageView>(R.id.status).alpha = 1.0f
                view.findViewById<TextView>(R.id.title).alpha = 1.0f
                view.setBackgroundColor(ThemeColors.instance.colorRes(R.color.dayuCardColor1O100))
                view.findViewById<ImageView>(R.id.status)
                    .setImageResource(R.drawable.circle_small)
            }
            // The whole model is sent, not just the note, so the listener receives the same Event
            // that was bound.
            view.onClick {
                holder?.onEvent("playVideoSection", model)
            }
        }
    }
}
