/*
 * Sends ApiRequest calls over OkHttp synchronously and turns each outcome into either a decoded T
 * or an ApiResult describing the failure. netAlsoRequest sends GET requests through getRequest and
 * every other method through postRequest. Both build the call, run it through the Firebase
 * Performance OkHttp wrapper, and hand successful responses to parseResult. Both report failures
 * as an ApiResult with ok false and a localized message instead of throwing. All functions are
 * inline with reified T so that T::class.java can reach the JSON adapter.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

inline fun <reified T : Any> netAlsoRequest(c: PoolContext<*>, request: ApiRequest): T? {
    // A context that is no longer alive gets null and no network call is made.
    if (!c.alive) return null
    // Any method other than GET is sent as a POST.
    val result = if (request.method == Method.GET) {
        getRequest<T>(request)
    } else {
        postRequest<T>(request)
    }
    // Failures come back as ApiResult and are read into T; null when T cannot hold one.
    return resultAs<T>(result)
}

/**
 * 先按目标类型解析返回内容，失败时按 ApiResult 解析
 */
inline fun <reified T : Any> parseResult(response: Response): Any {
    if (response.isSuccessful) {
        // string() reads the whole body and closes it, so the successful response needs no
        // separate close.
        val string = response.body?.string()
        return try {
            // Any exception from decoding into T, including the !! on a null result, falls through
            // to an ApiResult parse of the same string.
            ApiResult.jsonParser.adapter(T::class.java).fromJson(string!!)!!
        } catch (e: Exception) {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
        }
    }
    // getRequest and postRequest call this only after isSuccessful, so this branch is not reached
    // from them.
    return ApiResult().apply {
        this.ok = false
        this.error = ErrorInfo("request_error", FrappuccinoApp.getApp().getString(R.string.error_network))
    }
}

inline fun <reified T : Any> getRequest(request: ApiRequest): Any {
    try {
        val httpRequest = Request.Builder()
                .url(buildUrl(request))
                .build()
        // The call is synchronous and blocks the calling thread until the response arrives.
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
        request.debug("get request finish, $httpRequest -> $response")
        if (response.isSuccessful) {
            // Exceptions thrown while parsing are caught below and reported with the error_request
            // message.
            return parseResult<T>(response)
        }
        // The body of an unsuccessful response is never read, so closing it here releases the
        // connection.
        response.close()
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
        }
    } catch (e: Throwable) {
        request.error("get request error", e)
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}

inline fun <reified T : Any> postRequest(request: ApiRequest): Any {
    val body: RequestBody
    try {
        // With a stream body the request is sent as multipart/form-data, with the stream in a part
        // named "file" and each param as a text part. Otherwise the params are URL-encoded. Null
        // params add no fields.
        body = if (null != request.body) { //有流信息
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addFormDataPart("file", "file", request.body)
            request.params?.forEach { entry ->
                builder.addFormDataPart(entry.key, entry.value)
            }
            builder.build()
        } else {
            val builder = FormBody.Builder()
            request.params?.forEach { entry ->
                builder.add(entry.key, entry.value)
            }
            builder.build()
        }
    } catch (e: Throwable) {
        // A failure while building the body returns the same ApiResult as a failure while sending
        // it.
        request.error("post request error", e)
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }

    try {
        val httpRequest = Request.Builder().post(body).url(buildUrl(request)).build()
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
        request.debug("post request finish, $httpRequest -> $response")
        if (response.isSuccessful) {
            return parseResult<T>(response)
        }
        response.close()
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}
