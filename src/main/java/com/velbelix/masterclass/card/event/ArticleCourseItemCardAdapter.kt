/*
 * Feeds a list of playlist items to a RecyclerView, creating one ArticleCourseItemCard per view
 * holder and rebinding that card to whichever item sits at a given position.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.MediaPlaylistItem

class ArticleCourseItemCardAdapter(
    private var items: List<MediaPlaylistItem>,
    private val holder: CardHolder<MediaPlaylistItem>?
) : RecyclerView.Adapter<ArticleCourseItemCardAdapter.ViewHolder>() {

    /**
     * Unlike onBindViewHolder, this returns null for an out-of-range position instead of throwing.
     */
    fun getItem(position: Int) = items.getOrNull(position)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every card gets the same event holder, so taps on all rows reach one listener.
        val card = ArticleCourseItemCard(parent, holder)
        return ViewHolder(card)
    }

    inner class ViewHolder(private val card: Card<MediaPlaylistItem>) : RecyclerView.ViewHolder(card.containerView) {

        fun bind(item: MediaPlaylistItem, position: Int) {
            card.bind(card.containerView, item, position)
        }
    }
}
