/*
 * Holds the article's docId, the loaded event and a state LiveData that ArticleObserver reacts to.
 * loadEvent fetches through the given pool and sets event before it posts SUCCESS, so observers
 * find the event when they hear of success. A null result posts FAILED and shows a network error
 * toast instead.
 */
package com.velbelix.masterclass.page.article

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.card.Loading
import com.velbelix.masterclass.model.Event
import org.jetbrains.anko.toast

/**
 * The article being read: its event once loaded, and where loading stands.
 */
class ArticleViewModel(val docId: Long) : ViewModel() {

    val state = MutableLiveData<Loading.State>()

    var event: Event? = null
        private set

    /**
     * Fetches the article's event; a failure is told to the user.
     */
    suspend fun loadEvent(pool: PoolContext<*>, request: ApiRequest, activity: Activity) {
        val result = pool.fetch<Event>(request)
        if (result != null) {
            event = result
            state.value = Loading.State.SUCCESS
        } else {
            // Setting state.value must happen on the main thread, so loadEvent has to run in a
            // main-thread coroutine.
            state.value = Loading.State.FAILED
            activity.toast(activity.getString(R.string.error_network))
        }
    }

    /**
     * Lets ViewModelProvider create the model with the given id as docId; it ignores modelClass
     * and always builds an ArticleViewModel.
     */
    class Factory(private val id: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ArticleViewModel(id) as T
    }
}
