/*
 * Bridges the paging library to the API. Subclasses fetch a page synchronously and turn the
 * ApiResult into cards. This class reports progress through two LiveData values and takes the
 * next-page key out of the response.
 */
package com.velbelix.masterclass.card

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.api.NotesResponse

/**
 * Pages of cards keyed by a string: the first page from loadInitialPage, every later page from
 * loadOtherPage with the key the page before gave, which is the server's next-page URL. Loads run
 * on the paging fetch thread.
 */
abstract class CardDataSource<T : Any> : PageKeyedDataSource<String, T>() {

    /**
     * This is posted for every load, first or later, and postValue lets the fetch thread set it.
     */
    val networkState = MutableLiveData<Loading.State>()
    /**
     * This is posted for the first page only, so a screen can tell a full reload from loading
     * more.
     */
    val initialLoad = MutableLiveData<Loading.State>()

    abstract fun loadInitialPage(initialParams: LoadInitialParams<String>): ApiResult

    abstract fun loadOtherPage(pageUrl: String): ApiResult

    /**
     * The cards of one page; pageUrl is null for the first page.
     */
    abstract fun onResult(pageUrl: String?, result: ApiResult): List<T>

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String, T>) {
        networkState.postValue(Loading.State.LOADING)
        initialLoad.postValue(Loading.State.LOADING)
        val result = loadInitialPage(params)
        // The previous key is always null. The next key is null when the result has no next URL or
        // is of another type, which ends paging. onResult also gets failed results and decides
        // which cards they yield.
        callback.onResult(onResult(null, result), null, nextPageUrl(result))
        // The final state is posted only after the page has gone to the callback.
        val state = if (result.ok) Loading.State.SUCCESS else Loading.State.FAILED
        networkState.postValue(state)
        initialLoad.postValue(state)
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String, T>) {
        networkState.postValue(Loading.State.LOADING)
        val result = loadOtherPage(params.key)
        callback.onResult(onResult(params.key, result), nextPageUrl(result))
        networkState.postValue(if (result.ok) Loading.State.SUCCESS else Loading.State.FAILED)
    }

    /**
     * Pages only go forward: every page is given without a previous key.
     */
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String, T>) {
        callback.onResult(emptyList(), null)
    }

    /**
     * Only EventsResponse and NotesResponse carry a next URL, so any other result type gives a
     * single page.
     */
    private fun nextPageUrl(result: ApiResult): String? = when (result) {
        is EventsResponse -> result.next
        is NotesResponse -> result.next
        else -> null
    }

    /**
     * Makes the sources of one list; each source it makes is published in sourceLiveData, and
     * refresh reloads the list from its first page.
     */
    abstract class Factory<T : Any> : DataSource.Factory<String, T>() {
        val sourceLiveData = MutableLiveData<CardDataSource<T>>()

        /**
         * Invalidating makes the paging library ask the factory for a new source; before the first
         * source is published, this does nothing.
         */
        fun refresh() {
            sourceLiveData.value?.invalidate()
        }
    }
}
