/*
 * Shows a list of Event items as cards built by EventCardFactory and exposes the item at a
 * position through EventQuery. The diff callback matches items by type and id but always rebinds
 * them. getCurrentEvent returns null instead of throwing when the list is missing or the index is
 * bad.
 */
package com.velbelix.masterclass.card.event

import androidx.recyclerview.widget.DiffUtil
import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

class EventsPageAdapter(
    factory: EventCardFactory,
    holder: CardHolder<Event>?
) : CardAdapter<Event>(factory, DIFF_CALLBACK, holder), EventQuery {

    companion object {

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Event>() {
            override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean {
                // Both type and id must match, so equal ids of different types count as distinct
                // items.
                return oldItem.type == newItem.type && oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean {
                // contents are never treated as unchanged, so items are always rebound
                return false
            }
        }

        fun create(holder: CardHolder<Event>?): EventsPageAdapter {
            return EventsPageAdapter(
                EventCardFactory(), holder
            )
        }
    }

    override fun getCurrentEvent(position: Int): Event? {
        return getCurrentList()?.run {
            // A list of size 3 gives an event for positions 0 to 2 and null for 3 or -1.
            if (position in (0 until size)) {
                return get(position)
            } else null
        }
    }
}
