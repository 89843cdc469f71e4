/*
 * Builds the list adapter for article pages, whose items mix article elements and events. The
 * factory picks each item's card, and the callback lets the list diff updates.
 */
package com.velbelix.masterclass.page.article.raml

import androidx.recyclerview.widget.DiffUtil

import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.raml.model.HElement

class ArticleCardAdapter(holder: CardHolder<Renderable>?) :
  CardAdapter<Renderable>(ArticleCardFactory(), DIFF_CALLBACK, holder) {

  companion object {
    /**
     * A pair of items of different kinds never matches. Events are compared only by id in both
     * checks, so an event that keeps its id counts as unchanged and is not rebound.
     */
    val DIFF_CALLBACK: DiffUtil.ItemCallback<Renderable> = object : DiffUtil.ItemCallback<Renderable>() {
      override fun areContentsTheSame(oldItem: Renderable, newItem: Renderable): Boolean = when {
        oldItem is HElement && newItem is HElement -> oldItem.isSameContent(newItem)
        oldItem is Event && newItem is Event -> oldItem.id == newItem.id
        else -> false
      }

      override fun areItemsTheSame(oldItem: Renderable, newItem: Renderable): Boolean =when {
        oldItem is HElement && newItem is HElement -> oldItem.isSameItem(newItem)
        oldItem is Event && newItem is Event -> oldItem.id == newItem.id
        else -> false
      }
    }
    fun create(holder: CardHolder<Renderable>?) = ArticleCardAdapter(holder)
  }
}
