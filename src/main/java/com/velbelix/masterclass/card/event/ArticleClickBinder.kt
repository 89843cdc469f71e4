/*
 * Card binder that makes a tap on an event open a list or an article through deep links, passing
 * note details when the event carries a note.
 */
package com.velbelix.masterclass.card.event

import android.content.Context
import android.view.View
import com.velbelix.masterclass.card.CardBinder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory

/**
 * A tap on the view opens what the event shows: a list's page, the article of a note at that
 * note, or an article in the list it was shown in.
 */
class ArticleClickBinder : CardBinder<Event> {

    override fun bind(view: View, model: Event, position: Int) {
        view.setOnClickListener { open(view.context, model) }
    }

    private fun open(context: Context, event: Event) {
        val note = event.note
        val article = event.article
        // A list event wins even when it has a note or article, and a note wins over an article. A
        // list event without a listId, or an event with neither, does nothing on tap.
        when {
            event.type == "list" -> event.listInfo?.listId?.let {
                context.startActivity(DeepLinkIntentFactory.listIntent(context, it))
            }
            note != null -> openArticle(context, note.docId, note.listId ?: event.contextListInfo?.listId, note.id, note.noteType)
            article != null -> openArticle(context, article.docId, event.contextListInfo?.listId)
        }
    }
}
