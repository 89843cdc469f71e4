/*
 * Shows a break element by its layout alone: the card adds no binding of its own, so all its
 * spacing comes from the layout resource.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement

/**
 * A break between parts of the text: blank space.
 */
class ArticleBreakCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {
    override fun layoutResId() = R.layout.article_break_item
}
