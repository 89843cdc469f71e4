/*
 * Fills a slot in the page with the empty layout; it binds nothing beyond the base event card, so
 * what it shows comes from the layout.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

/**
 * Blank space in the page.
 */
class ArticleEmptyCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId() = R.layout.article_empty
}
