/*
 * Fills the course cover card from the event's article: the cover image loaded from its url, the
 * title and the subtitle, after EventCard's own binding. With no article, the image load gets a
 * null url and both texts are set to null, which empties the text views.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.loadImage

/**
 * The course's cover, title and subtitle.
 */
class CourseCoverCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_course_cover

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        view.findViewById<ImageView>(R.id.cover).loadImage(model.article?.coverUrl)
        view.findViewById<TextView>(R.id.title).text = model.article?.title
        view.findViewById<TextView>(R.id.subtitle).text = model.article?.subtitle
    }
}
