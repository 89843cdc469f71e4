/*
 * Stands in for any renderable element the page cannot show; it binds nothing beyond the base
 * Card, so its look comes wholly from its layout.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Renderable

/**
 * Anything the page cannot show (an element of an unknown type): takes no space.
 */
class ArticleUnknownCard(parent: ViewGroup, holder: CardHolder<Renderable>?) : Card<Renderable>(parent, holder) {
    override fun layoutResId() = R.layout.article_unknown_item
}
