/*
 * Builds a card adapter for Event items from a TopicCardFactory, the diff callback shared with
 * EventsPageAdapter, and an optional event listener.
 */
package com.velbelix.masterclass.page.topic.card

import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.model.Event

class TopicCardAdapter(holder: CardEventListener<Event>?) :
    CardAdapter<Event>(TopicCardFactory(), EventsPageAdapter.DIFF_CALLBACK, holder) {
    companion object {
        /**
         * Only forwards to the constructor, and the holder may be null.
         */
        fun create(holder: CardEventListener<Event>?): TopicCardAdapter {
            return TopicCardAdapter(holder)
        }
    }
}
