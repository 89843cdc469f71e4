/*
 * Adapts a PagedList to a RecyclerView. getItemViewType asks the factory for a card class and maps
 * it to an index, and onCreateViewHolder maps the index back to build the card through the
 * factory. onBindViewHolder then binds the item at the position.
 */
package com.velbelix.masterclass.card

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.KClass

/**
 * Shows a paged list of models as cards. Each card class the factory picks is one view type: its
 * index in the classes seen so far.
 */
open class CardAdapter<T : Any>(
    private val factory: CardFactory<T>,
    diffCallback: DiffUtil.ItemCallback<T>,
    private val holder: CardHolder<T>?
) : PagedListAdapter<T, CardAdapter.ViewHolder<T>>(diffCallback) {

    /**
     * This list grows as new card classes appear and is never cleared, so a view type keeps its
     * meaning for this adapter's whole life.
     */
    private val cardClasses = mutableListOf<KClass<*>>()

    override fun getItemViewType(position: Int): Int {
        // The !! needs a loaded item here: a null placeholder at this position throws.
        val cardClass = factory.cardClass(getItem(position)!!)
        val index = cardClasses.indexOf(cardClass)
        if (index >= 0) {
            return index
        }
        cardClasses.add(cardClass)
        return cardClasses.lastIndex
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> {
        @Suppress("UNCHECKED_CAST")
        val cardClass = cardClasses[viewType] as KClass<Card<T>>
        return ViewHolder(factory.card(cardClass, parent, holder))
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(getItem(position)!!, position)
    }

    class ViewHolder<T>(val card: Card<T>) : RecyclerView.ViewHolder(card.containerView) {
        fun bind(model: T, position: Int) {
            card.bind(card.containerView, model, position)
        }
    }
}
