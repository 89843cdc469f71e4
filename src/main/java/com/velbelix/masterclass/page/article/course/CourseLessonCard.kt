/*
 * Binds one lesson row of the course list by passing the view and the lesson to a
 * CourseLessonBinder. The binder is made once per card with the card's holder, and
 * needPlayingState asks it to show whether the lesson is playing.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.CourseLessonBinder
import com.velbelix.masterclass.model.MediaPlaylistItem

/**
 * A lesson of the course; a tap plays it.
 */
class CourseLessonCard(parent: ViewGroup, holder: CardHolder<MediaPlaylistItem>?) : Card<MediaPlaylistItem>(parent, holder) {

    private val binder = CourseLessonBinder(holder, needPlayingState = true)

    override fun layoutResId() = R.layout.card_course_lesson

    override fun bind(view: View, model: MediaPlaylistItem, position: Int) {
        super.bind(view, model, position)
        binder.bind(view, model)
    }
}
