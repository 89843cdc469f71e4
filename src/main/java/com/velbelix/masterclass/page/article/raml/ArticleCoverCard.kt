/*
 * Shows the article's cover image, and hides the image view when the event's article has no cover
 * URL.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility

/**
 * The article's cover image across the page; hidden when it has none.
 */
class ArticleCoverCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.article_cover

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        val url = event.article?.coverUrl
        view.findViewById<ImageView>(R.id.cover).apply {
            // A null or empty URL hides the view, and so does a missing article; loadImage below
            // is still called with that URL.
            visibility = (!url.isNullOrEmpty()).toVisibility()
            loadImage(url)
        }
    }
}
