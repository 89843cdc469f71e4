/*
 * Lists events as cards built by `AudioCardFactory`, with list updates diffed by the same callback
 * as `EventsPageAdapter`; `create` only forwards the optional holder to the constructor.
 */
package com.velbelix.masterclass.page.article.audio

import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.model.Event

class AudioCardAdapter(holder: CardHolder<Event>?) : CardAdapter<Event>(AudioCardFactory(), EventsPageAdapter.DIFF_CALLBACK, holder) {

    companion object {
        fun create(holder: CardHolder<Event>?): AudioCardAdapter = AudioCardAdapter(holder)
    }
}
