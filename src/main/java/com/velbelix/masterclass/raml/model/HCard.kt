/*
 * Holds a dynamic card from article content and loads its topic on demand; loaded turns true once
 * a topic is stored.
 */
package com.velbelix.masterclass.raml.model

import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.TopicResponse
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.model.Topic

/**
 * A dynamic card in an article (type "topic"): its content is loaded from the server when shown.
 */
data class HCard(val id: Long = 0, val type: String = "") {

    /**
     * Transient, so Gson leaves the field out and a freshly parsed card is never loaded.
     */
    @Transient
    var topic: Topic? = null

    val loaded: Boolean
        get() = topic != null

    /**
     * Loads the card's content; the caller is told when done.
     */
    fun load(caller: Caller) {
        // Wraps the caller so the topic is stored before the caller's callback runs. A failed
        // result leaves topic as it was, and the caller still hears it.
        Caller(caller.context) { result ->
            if (result is TopicResponse && result.ok) topic = result.data
            caller.callback?.invoke(result)
        }.send<TopicResponse>(ApiRequest.Builder("/v2/community.topic.get").param("id", id.toString()).build())
    }
}
