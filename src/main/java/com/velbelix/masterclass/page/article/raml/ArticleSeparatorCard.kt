/*
 * Shows a separator element by its layout alone; the card adds no binding beyond what ArticleCard
 * does.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement

/**
 * A separator line between parts of the text.
 */
class ArticleSeparatorCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {
    override fun layoutResId() = R.layout.article_separator_item
}
