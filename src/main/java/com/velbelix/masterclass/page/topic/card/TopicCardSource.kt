/*
 * Supplies paged cards for one topic screen. The first page is built in memory from the topic and
 * hands back "posts" as the next page key. loadOtherPage turns a page key into a blocking HTTP
 * call: "posts" asks for this topic's notes, and a key starting with "http" is fetched as a full
 * URL. The body is parsed into NotesResponse or EventsResponse, with a bare ApiResult as the
 * fallback. onResult then maps those responses to Event cards, and the nested Factory makes a new
 * source each time it is asked and publishes it through sourceLiveData.
 */
package com.velbelix.masterclass.page.topic.card

import android.util.Log
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource.LoadInitialCallback
import androidx.paging.PageKeyedDataSource.LoadInitialParams
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardDataSource
import com.velbelix.masterclass.card.Loading
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.NotesResponse
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Section
import com.velbelix.masterclass.model.Topic
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * One source serves one topic; the cover, info, vote and choice cards and the note query all read
 * this same topic.
 */
class TopicCardSource(private val topic: Topic): CardDataSource<Event>() {

    /**
     * Returns an empty ApiResult. The loadInitial override below never calls it, so building the
     * first page here involves no network request.
     */
    override fun loadInitialPage(initialParams: LoadInitialParams<String>): ApiResult {
        return ApiResult()
    }

    override fun loadInitial(
        params: LoadInitialParams<String>,
        callback: LoadInitialCallback<String, Event>
    ) {
        // Both states are set to SUCCESS at once because the initial page is built locally with no
        // network call.
        networkState.postValue(Loading.State.SUCCESS)
        initialLoad.postValue(Loading.State.SUCCESS)

        // add card when init
        val events = mutableListOf(
            Event(
                type = "topic",
                topic = topic,
                style = "cover"
            ),
            Event(
                type = "topic",
                topic = topic,
                style = "info"
            )
        )

        // topic.type chooses at most one extra card: 2 adds "vote", 3 adds "choice", and any other
        // value leaves only cover and info. For example, a topic of type 3 gives three cards in
        // the order cover, info, choice.
        when(topic.type) {
            2 -> {
                // The card is appended, so it always sits after the cover and info cards.
                events.add(
                    Event(
                        type = "topic",
                        topic = topic,
                        style = "vote"
                    )
                )
            }
            3 -> {
                events.add(
                    Event(
                        type = "topic",
                        topic = topic,
                        style = "choice"
                    )
                )
            }
        }

        // set "posts" as next page param
        callback.onResult(events, null, "posts")
    }

    /**
     * Page keys are dispatched by value. Exactly "posts" fetches notes, any key beginning with
     * "http" is fetched as a URL, and any other key returns an empty ApiResult, which onResult
     * maps to no cards. The call runs on the calling thread, and failures come back as an
     * ApiResult with ok set to false rather than as exceptions.
     */
    override fun loadOtherPage(pageUrl: String): ApiResult {
        return when {
            // "posts" is the key that loadInitial hands to the callback, so this branch serves the
            // page right after the local cards.
            pageUrl == "posts" -> {
                val request = ApiRequest.Builder().apply {
                    // The topic id is sent as a string with with_reply set to "1"; these are the
                    // only two params on this request.
                    path = "/v2/community.note.list"
                    params = mapOf(
                        "topic_id" to topic.id.toString(),
                        "with_reply" to "1"
                    )
                }.build()
                // The HTTP method comes from the built ApiRequest. A GET sends no body, while the
                // other branch sends the params in a form body.
                if (request.method == Method.GET) {
                    try {
                        val httpRequest = Request.Builder()
                            .url(buildUrl(request))
                            .build()
                        // FirebasePerfOkHttpClient.execute runs the OkHttp call synchronously and
                        // records it for Firebase Performance Monitoring. The OkHttp client itself
                        // comes from request.requestClient.
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                        request.debug("get request finish, $httpRequest -> $response")
                        // isSuccessful is true only for 2xx codes. Any other status becomes a
                        // network_error result using the error_unable_connect_server string.
                        if (response.isSuccessful) {
                            val json = response.body?.string()
                            try {
                                // The body is parsed as NotesResponse first so that onResult takes
                                // its notes branch. If that adapter throws, the same text is
                                // parsed again as a plain ApiResult, which onResult sends to its
                                // empty else branch unless the parsed value is one of the two
                                // response types.
                                ApiResult.jsonParser.adapter(NotesResponse::class.java).fromJson(json!!)!!
                            } catch (e: Exception) {
                                // fall back to the plain result type
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            }
                        } else {
                            // The body is not read on this path, so the response is closed here to
                            // free its connection. On the success path, body.string() reads the
                            // body and closes it.
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                            }
                        }
                    } catch (e: Throwable) {
                        // Everything inside the try ends here, including I/O errors and a failing
                        // fallback parse. The error is logged through request.error and turned
                        // into a network_error result with the error_request message, which
                        // differs from the non-2xx message.
                        request.error("get request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                        }
                    }
                } else {
                    try {
                        // When request.body is set, the request becomes a multipart form with the
                        // body as a part named "file" plus one text part per param. Otherwise it
                        // is a URL-encoded form of the params, and null params give an empty form.
                        val requestBody: RequestBody = if (request.body != null) {
                            MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", "file", request.body!!)
                                .apply {
                                    request.params?.forEach { (key, value) -> addFormDataPart(key, value) }
                                }
                                .build()
                        } else {
                            FormBody.Builder()
                                .apply {
                                    request.params?.forEach { (key, value) -> add(key, value) }
                                }
                                .build()
                        }
                        // Calling post(requestBody) is what makes this a POST; the URL is built
                        // from the same request as in the GET branch.
                        val httpRequest = Request.Builder()
                            .post(requestBody)
                            .url(buildUrl(request))
                            .build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                        request.debug("post request finish, $httpRequest -> $response")
                        if (response.isSuccessful) {
                            val json = response.body?.string()
                            try {
                                ApiResult.jsonParser.adapter(NotesResponse::class.java).fromJson(json!!)!!
                            } catch (e: Exception) {
                                // fall back to the plain result type
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            }
                        } else {
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                            }
                        }
                    } catch (e: Throwable) {
                        // The same mapping as the GET branch: any failure is logged and returned
                        // as network_error with the error_request message.
                        request.error("post request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                        }
                    }
                }
            }
            // Any other key that starts with "http" is treated as a complete page address. The
            // flow matches the "posts" branch, except that bodies are parsed as EventsResponse, so
            // these pages become event cards rather than note cards.
            pageUrl.startsWith("http") -> {
                val request = ApiRequest.Builder().apply {
                    // Only url is set, with no path or params, so the page address is used as
                    // given.
                    url = pageUrl
                }.build()
                if (request.method == Method.GET) {
                    try {
                        val httpRequest = Request.Builder()
                            .url(buildUrl(request))
                            .build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                        request.debug("get request finish, $httpRequest -> $response")
                        if (response.isSuccessful) {
                            val json = response.body?.string()
                            try {
                                // Here the body is parsed as EventsResponse, where the "posts"
                                // branch uses NotesResponse, so that onResult takes its events
                                // branch.
                                ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(json!!)!!
                            } catch (e: Exception) {
                                // fall back to the plain result type
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            }
                        } else {
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                            }
                        }
                    } catch (e: Throwable) {
                        request.error("get request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                        }
                    }
                } else {
                    try {
                        // The body is built the same way as in the "posts" POST branch. With only
                        // url set, params may be null, which leaves the form empty.
                        val requestBody: RequestBody = if (request.body != null) {
                            MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", "file", request.body!!)
                                .apply {
                                    request.params?.forEach { (key, value) -> addFormDataPart(key, value) }
                                }
                                .build()
                        } else {
                            FormBody.Builder()
                                .apply {
                                    request.params?.forEach { (key, value) -> add(key, value) }
                                }
                                .build()
                        }
                        val httpRequest = Request.Builder()
                            .post(requestBody)
                            .url(buildUrl(request))
                            .build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                        request.debug("post request finish, $httpRequest -> $response")
                        if (response.isSuccessful) {
                            val json = response.body?.string()
                            try {
                                // Parsed as EventsResponse first, with the plain ApiResult
                                // fallback below, just like the GET branch above.
                                ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(json!!)!!
                            } catch (e: Exception) {
                                // fall back to the plain result type
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            }
                        } else {
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                            }
                        }
                    } catch (e: Throwable) {
                        // Failures on this POST path become the same network_error result with the
                        // error_request message.
                        request.error("post request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                        }
                    }
                }
            }
            else -> ApiResult()
        }
    }

    /**
     * The result's runtime type picks the mapping. A null or empty list gives no cards at all, not
     * even a header. The "newest comment" section header is added only when hasPrev is false. For
     * example, a NotesResponse with hasPrev false and three notes gives four events: the section
     * header, then three note cards.
     */
    override fun onResult(
        pageUrl: String?,
        result: ApiResult
    ): List<Event> {
        return when(result) {
            is EventsResponse -> {
                if (result.events.isNullOrEmpty()) {
                    emptyList()
                } else {
                    when {
                        // When hasPrev is true, the header is left out so that a later page does
                        // not repeat the one shown above the first page.
                        result.hasPrev -> {
                            // ignore header
                            result.events
                        }
                        else -> {
                            // The header is created first so that addAll places every event below
                            // it in the server's order.
                            mutableListOf(
                                // add header
                                Event(
                                    type = "section",
                                    section = Section(
                                        type = "text",
                                        name = FrappuccinoApp.getApp().getString(R.string.header_newest_comment)
                                    )
                                )
                            )
                                .apply {
                                    addAll(result.events)
                                }
                        }
                    }
                }
            }
            is NotesResponse -> {
                // Empty or null notes give an empty list with no header, the same as the events
                // branch.
                if (result.notes.isNullOrEmpty()) {
                    emptyList()
                } else {
                    when {
                        result.hasPrev -> {
                            // ignore header
                            result.notes.map {
                                // Each note is wrapped in an Event of type "note"; events from
                                // EventsResponse are passed through unchanged.
                                Event(
                                    type = "note",
                                    note = it
                                )
                            }
                        }
                        else -> {
                            mutableListOf(
                                // add header
                                Event(
                                    type = "section",
                                    section = Section(
                                        type = "text",
                                        name = FrappuccinoApp.getApp().getString(R.string.header_newest_comment)
                                    )
                                )
                            )
                                .apply {
                                    // The notes are mapped to Event cards before they are appended
                                    // after the header, keeping their order.
                                    addAll(result.notes.map {
                                        Event(
                                            type = "note",
                                            note = it
                                        )
                                    })
                                }
                        }
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * The factory holds the topic and builds a new TopicCardSource from it each time the paging
     * library calls create, for example after the previous source is invalidated.
     */
    class Factory(private val topic: Topic): CardDataSource.Factory<Event>(), AnkoLogger {
        override fun create(): DataSource<String, Event> {
            // Log.isLoggable skips the message unless INFO logging is turned on for loggerTag,
            // which comes from AnkoLogger.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "create new paged list")
            }

            val dataSource = TopicCardSource(topic)
            // postValue can be called from any thread and delivers the value later on the main
            // thread. Observers of sourceLiveData may therefore see the new source only after
            // create has already returned it.
            sourceLiveData.postValue(dataSource)
            return dataSource
        }
    }
}
