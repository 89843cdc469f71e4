/*
 * Event card for a course article. The tap comes from ArticleClickBinder and the bylines from
 * bindArticleBylines.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.loadImage

/**
 * A course: cover, title, its first writer, tag, number of lessons and the progress made. A tap
 * opens it.
 */
class ArticleCourseVentiCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        // The binder is added in init and runs through super.bind before the fields below are set.
        addBinders(ArticleClickBinder())
    }

    override fun layoutResId() = R.layout.card_article_course_venti

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // An event without an article leaves the cover, title and bylines as the recycled view had
        // them.
        val article = event.article ?: return
        view.findViewById<ImageView>(R.id.cover).loadImage(article.coverUrl)
        view.findViewById<TextView>(R.id.title).text = article.title
        bindArticleBylines(view, event)
    }
}
