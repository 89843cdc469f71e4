/*
 * Event card for an article and the base of the venti and carousel variants, which change only the
 * layout.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.loadImage

/**
 * An article: title, snippet, "list · date" (the date alone with metaStyle "date") and its cover,
 * unless the card config hides images. A tap opens it.
 */
open class ArticleGrandeCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        addBinders(ArticleClickBinder())
    }

    override fun layoutResId() = R.layout.card_article_grande

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // Without an article, the view keeps whatever a recycled card showed.
        val article = event.article ?: return
        // The config may be null; then the meta shows list and date, and the cover shows whenever
        // there is a URL.
        val config = cardConfig(event)

        view.findViewById<TextView>(R.id.title).text = article.title
        view.findViewById<TextView>(R.id.snippet).apply {
            text = article.snippet
            isVisible = !article.snippet.isNullOrEmpty()
        }
        // The list the event was shown in is preferred over the one it came from. With a list
        // named Design, the meta reads "Design · " followed by the date string; an empty name
        // leaves only the date.
        val listName = (event.contextListInfo ?: event.originalListInfo)?.name
        view.findViewById<TextView>(R.id.meta).text =
            if (config?.metaStyle == "date" || listName.isNullOrEmpty()) article.dateString
            else "$listName · ${article.dateString}"
        view.findViewById<ImageView>(R.id.cover).apply {
            isVisible = article.coverUrl != null && config?.image != "none"
            loadImage(article.coverUrl)
        }
    }
}
