/*
 * Marks the end of the article's text. When bound, it sends the server one reportFinished request
 * for the document, keyed by its doc id, from a coroutine launched in the Pool.UI context.
 */
package com.velbelix.masterclass.page.article.raml

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The end of the article's text. Shown, it reports once that the user read the article to its end.
 */
class ArticleFooterCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    /**
     * The doc id this card instance last reported; rebinding the same document sends nothing
     * again, and binding another document replaces it.
     */
    private var reportedDocId: Long? = null

    override fun layoutResId() = R.layout.article_footer

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // The event's own docId wins over the article's; with neither there is nothing to report.
        val docId = event.docId ?: event.article?.docId ?: return
        if (reportedDocId == docId) return
        reportedDocId = docId
        val request = ApiRequest.builder("/v2/pool.article.reportFinished")
            .param("doc_id", docId.toString())
            .build()
        val pool = PoolContext<Context>(view.context)
        GlobalScope.launch(Pool.UI) {
            reportArticleFinishedAsyncApi(pool, request, event)
        }
    }
}
