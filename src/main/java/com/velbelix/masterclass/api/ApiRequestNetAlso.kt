/*
 * Sends one HTTP request from an ApiRequest on the Pool.NET dispatcher and hands the parsed
 * ApiResult, together with context.get(), to a callback. The callback runs only while the
 * PoolContext is still alive. GET requests carry only a URL. Other methods are sent as POST, as a
 * multipart form when a file body is present and as a url-encoded form otherwise. Every failure is
 * turned into an ApiResult with ok = false instead of being thrown. callback() and invokeSuspend()
 * are two entry points with the same alive checks and delivery; the inner Execute class holds an
 * inline copy of the request logic that invokeSuspend() uses.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * The context decides whether a result is delivered at all, and the callback receives the
 * ApiResult first and context.get() second.
 */
class ApiRequestNetAlso(
    private val context: PoolContext<*>,
    private val callback: (Any?, Any?) -> Unit,
    private val request: ApiRequest
) {
    /**
     * The alive check runs twice, before sending and after the response is parsed. The callback is
     * invoked after withContext returns, so it runs on the caller's dispatcher rather than on
     * Pool.NET.
     */
    suspend fun callback() {
        withContext(Pool.NET) {
            // the result is dropped if the context died before or during the request
            if (context.alive) {
                val res = resolve(request)
                if (context.alive) res else null
            } else null
        }?.let {
            try {
                // Only Exception is caught, so an exception thrown by the callback is printed and
                // does not escape the coroutine, while an Error still propagates.
                callback(it, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only Method.GET takes the URL-only path; every other method value is sent as a POST with a
     * body.
     */
    private fun resolve(request: ApiRequest): ApiResult {
        return if (request.method == Method.GET) {
            getRequest(request)
        } else {
            postRequest(request)
        }
    }

    private fun getRequest(request: ApiRequest): ApiResult {
        try {
            val okRequest = Request.Builder().url(buildUrl(request)).build()
            // The call is synchronous and blocks the thread, which is why every entry point runs
            // it inside Pool.NET; the Firebase wrapper also records the call for performance
            // monitoring.
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okRequest))

            request.debug("get request finish, $okRequest -> $response")

            // isSuccessful covers codes 200 to 299, so a 404 skips parsing and returns ok = false
            // with code "network_error" and the unable-to-connect message.
            if (response.isSuccessful) {
                return parseResult(response)
            }
            // The body is never read on this path, so closing the response is what releases its
            // connection.
            response.close()
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        } catch (e: Throwable) {
            // Throwable also covers failures from parseResult, such as a null body or a null parse
            // result, so these are reported as "network_error" with the generic request-error
            // text.
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    private fun postRequest(request: ApiRequest): ApiResult {
        try {
            // A non-null request.body selects a multipart form; otherwise the request is built as
            // a url-encoded form.
            val body: RequestBody = request.body?.let {
                // has file
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    // The file is always sent under the field name "file" with the filename
                    // "file", and each param follows as a plain text field.
                    addFormDataPart("file", "file", it)
                    request.params?.let { params ->
                        for ((key, value) in params) {
                            addFormDataPart(key, value)
                        }
                    }
                    build()
                }
            } ?: run {
                // With null params this builds an empty form body, so a POST is still sent.
                FormBody.Builder().run {
                    request.params?.let { params ->
                        for ((key, value) in params) {
                            add(key, value)
                        }
                    }
                    build()
                }
            }

            val okRequest = Request.Builder().post(body).url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okRequest))

            request.debug("post request finish, $okRequest -> $response")

            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        code = "network_error",
                        desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
            return parseResult(response)
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    // a missing body makes this throw, which the callers report as a request error
    private fun parseResult(response: Response): ApiResult {
        return if (response.isSuccessful) {
            // string() reads the whole body and closes it, so this branch needs no explicit close.
            val string = response.body?.string()
            // Either !! throws a NullPointerException here, which the caller's catch turns into a
            // failed ApiResult.
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
        } else {
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "request_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_network)
                )
            }
        }
    }

    // Runs on the network pool; yields null once the context is no longer alive.
    inner class Execute {
        /**
         * Follows the same GET and POST branches and the same error mapping as resolve, but builds
         * the URL with request.buildUrl().
         */
        fun invokeSuspend(): ApiResult? {
            return if (context.alive) {
                var r: ApiResult? = null
                if (request.method == Method.GET) {
                    try {
                        val builder = Request.Builder().url(request.buildUrl())
                        val get = builder.build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(get))
                        request.debug("get request finish, $get -> $response")

                        if(response.isSuccessful){
                            val json = response.body?.string()
                            r = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                        } else {
                            // The response is closed before the failure result is built, because
                            // its body is never read.
                            r = ApiResult().apply { response.close(); ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)) }
                        }
                    } catch(t: Throwable) {
                        request.error("get request error", t)
                        r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request)) }
                    }
                } else {
                    try {
                        // The same choice as postRequest: multipart when a file body exists,
                        // otherwise a url-encoded form of the params.
                        val requestBody = if (request.body != null) {
                            MultipartBody.Builder().apply {
                                setType(MultipartBody.FORM)
                                addFormDataPart("file", "file", request.body!!)

                                request.params?.forEach { (key, v) ->
                                    addFormDataPart(key, v)
                                }

                            }.build()
                        } else {
                            FormBody.Builder().apply {
                                request.params?.forEach { (key, v) ->
                                    add(key, v)
                                }
                            }.build()
                        }
                        val builder = Request.Builder()
                        builder.post(requestBody)
                        builder.url(request.buildUrl())
                        val post = builder.build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(post))
                        request.debug("post request finish, $post -> $response")

                        if(response.isSuccessful){
                            val json = response.body?.string()
                            r = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                        } else {
                            r = ApiResult().apply { response.close(); ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)) }
                        }
                    } catch(t: Throwable) {
                        request.error("post request error", t)
                        r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request)) }
                    }
                }
                // A result finished after the context died is discarded, so a slow response never
                // reaches a dead context.
                if (context.alive) r else null
            } else {
                null
            }
        }
    }

    // Executes the request on the network pool and passes a non-null result to the callback.
    suspend fun invokeSuspend() {
        // Execute returns null if the context was dead before or after the call, and in that case
        // the callback is skipped.
        val result = withContext(Pool.NET) { Execute().invokeSuspend() }
        if (result != null) {
            try {
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
