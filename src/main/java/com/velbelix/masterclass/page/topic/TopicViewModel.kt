/*
 * Keeps a topic id across configuration changes and runs the topic request for its screen. load
 * passes the request to asyncApi and forwards whatever result arrives to the caller's callback.
 * Factory exists because the model takes the id as a constructor argument.
 */
package com.velbelix.masterclass.page.topic

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.TopicResponse
import com.velbelix.masterclass.api.asyncApi

/**
 * The topic a page shows, by its id.
 */
class TopicViewModel(val topicId: Long) : ViewModel() {

    /**
     * Runs the topic request and hands its result (a TopicResponse on success) to the caller.
     */
    suspend fun load(context: PoolContext<Context>, request: ApiRequest, caller: Caller) {
        // The result reaches the callback even when it failed. A caller without a callback hears
        // nothing.
        context.asyncApi<TopicResponse, Context>(request) { result, _ -> caller.callback?.invoke(result) }
    }

    class Factory(private val id: Long) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: any requested class gets a TopicViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TopicViewModel(id) as T
    }
}
