/*
 * Shows an event's article intro as plain text. After the base event binding, the article content
 * is converted from its markup with HElement.formatRamlToText into the intro view of the
 * audio_intro layout.
 */
package com.velbelix.masterclass.page.article.audio

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.raml.model.HElement

class AudioIntroCard(parent: ViewGroup,
                     holder: CardHolder<Event>?
) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.audio_intro

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        if (event.article?.contentHtml != null) {
            view.findViewById<TextView>(ViewIds.intro).text = HElement.formatRamlToText(event.article!!.contentHtml)
        } else {
            // Cleared explicitly so that a rebind with no content leaves no text from an earlier
            // event.
            view.findViewById<TextView>(ViewIds.intro).text = ""
        }
    }
}
