/*
 * Pages events for the paging library through CardDataSource. The first load runs the request the
 * loader was built with, and each later load builds a bare request from the page URL alone. Every
 * result is cut down to its event list. A load blocks its thread in runBlocking until the request
 * returns, and a null result from executeApiRequest throws at the `!!`.
 */
package com.velbelix.masterclass.page.timeline

import androidx.paging.DataSource
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.executeApiRequest
import com.velbelix.masterclass.card.CardDataSource
import com.velbelix.masterclass.model.Event
import kotlinx.coroutines.runBlocking

/**
 * The events a request lists: its first page from the request, every later page from the
 * server's next URL.
 */
class TimelinePageLoader(private val request: ApiRequest) : CardDataSource<Event>() {

    private fun load(request: ApiRequest): ApiResult =
        runBlocking { PoolContext(FrappuccinoApp.getApp()).executeApiRequest<EventsResponse>(request)!! }

    override fun loadInitialPage(initialParams: LoadInitialParams<String>) = load(request)

    /**
     * Later pages carry only the URL the server gave. The first request's params are not added, so
     * anything a page needs has to be in that URL.
     */
    override fun loadOtherPage(pageUrl: String) = load(ApiRequest.Builder().apply { url = pageUrl }.build())

    /**
     * A result that is not an EventsResponse, or has null events, gives an empty page.
     */
    override fun onResult(pageUrl: String?, result: ApiResult) = (result as? EventsResponse)?.events.orEmpty()

    open class Factory(private val request: ApiRequest) : CardDataSource.Factory<Event>() {
        // Every loader this creates is posted to sourceLiveData, so observers of it hold the
        // latest one.
        override fun create(): DataSource<String, Event> =
            TimelinePageLoader(request).also { sourceLiveData.postValue(it) }
    }
}
