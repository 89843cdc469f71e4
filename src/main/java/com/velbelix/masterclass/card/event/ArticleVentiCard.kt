/*
 * Reuses ArticleGrandeCard's binding with the venti layout, which therefore needs the same title,
 * snippet, meta and cover views.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * An article with its cover above the title.
 */
open class ArticleVentiCard(parent: ViewGroup, holder: CardHolder<Event>?) : ArticleGrandeCard(parent, holder) {

    override fun layoutResId() = R.layout.card_article_venti
}
