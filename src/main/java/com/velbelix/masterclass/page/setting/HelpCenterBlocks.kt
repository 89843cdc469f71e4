/*
 * Coroutine blocks for the help center: one fetches the help articles and shows them in the
 * activity, the other opens a tapped article.
 */
package com.velbelix.masterclass.page.setting

import android.view.View
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetchList
import com.velbelix.masterclass.card.event.openArticle
import com.velbelix.masterclass.model.Event
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the help articles and lists them in place of the progress bar.
 */
class LoadArticlesBlock(
    private val context: PoolContext<HelpCenterActivity>,
    private val request: ApiRequest,
    private val activity: HelpCenterActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val events = request.fetchList<Event>(context)
        // The activity may be gone by the time the fetch returns; then nothing is touched.
        if (!context.alive) return
        activity.findCachedView(R.id.loading)?.visibility = View.GONE
        HelpCenterActivity.showArticles(activity, events)
    }
}

/**
 * Opens the tapped help article.
 */
class EventClickBlock(private val event: Event, private val activity: HelpCenterActivity) : suspend CoroutineScope.(View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        // Uses the event's docId, or the event's own id when that is null, with the list id of its
        // context list if it has one.
        openArticle(activity, event.docId ?: event.id, event.contextListInfo?.listId)
    }
}
