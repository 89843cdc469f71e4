/*
 * Shows the language-mode switch of a two-language article. The card keeps no mode itself: a tap
 * on its main action is forwarded to the holder as a "languageMode" event that carries the bound
 * event, and the holder changes the mode.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event

/**
 * For an article in two languages: a switch between both languages and Chinese only.
 */
class ArticleLanguageModeCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.article_language_mode

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        view.findViewById<TextView>(R.id.action_main).setOnClickListener {
            holder?.onEvent("languageMode", event)
        }
    }
}
