/*
 * Receives the result of a topic request and fills the topic screen with it. invoke checks the
 * result and logs and toasts on failure. On success it sets up the activity's recycler view and
 * feeds it pages from a TopicCardSource built on the topic, 10 at a time. As the adapter's card
 * listener it redraws the whole list when a card reports a vote.
 */
package com.velbelix.masterclass.page.topic

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.TopicResponse
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.card.event.EventsPageDecoration
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.topic.card.TopicCardAdapter
import com.velbelix.masterclass.page.topic.card.TopicCardSource
import androidx.paging.toLiveData
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.toast

/**
 * Shows the loaded topic on its page: its cards and then its posts. A card's "voted" redraws the
 * topic's cards with the changed counts.
 */
class TopicCallback(private val activity: TopicActivity, private val id: Long) :
    (ApiResult) -> Unit, CardEventListener<Event>, AnkoLogger {

    /**
     * The adapter is created with this as its listener, so card events come back to onEvent.
     */
    private val adapter = TopicCardAdapter.create(this)

    override fun invoke(result: ApiResult) {
        val topic = (result as? TopicResponse)?.data
        // This branch catches a failed result and also a result that is not a TopicResponse or has
        // no data. The toast shows the server's description, else the generic request error.
        if (!result.ok || topic == null) {
            error("topic $id not loaded: ${result.error?.code}")
            activity.toast(result.error?.desc ?: activity.getString(R.string.error_request))
            return
        }
        activity.findViewById<RecyclerView>(R.id.recycler_view).also {
            // Layout, decoration and adapter are set only once a topic is at hand, so a failed
            // load leaves the list untouched.
            it.layoutManager = LinearLayoutManager(activity)
            it.addItemDecoration(EventsPageDecoration(activity))
            it.adapter = adapter
        }
        // Observed with the activity as lifecycle owner, so list updates stop when the activity is
        // destroyed.
        TopicCardSource.Factory(topic).toLiveData(10).observe(activity) { adapter.submitList(it) }
    }

    override fun onEvent(event: String, model: Event) {
        // Only "voted" is handled. Redrawing every item rebinds the cards so they show the changed
        // counts.
        if (event == "voted") adapter.notifyDataSetChanged()
    }

    /**
     * Answers no queries.
     */
    override fun queryEvent(event: String): Event? = null
}
