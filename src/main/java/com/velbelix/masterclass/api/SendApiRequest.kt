/*
 * Sends an ApiRequest through its OkHttp client on the calling thread and turns the reply into an
 * ApiResult. sendApiRequest returns null when the pool context is not alive, and otherwise picks
 * GET or POST by method. A failed HTTP status or any thrown error becomes an ApiResult with ok
 * false and a network_error ErrorInfo, not an exception.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

suspend fun ApiRequest.sendApiRequest(c: PoolContext<*>): ApiResult? {
    if (!c.alive) {
        return null
    }
    var result = if (method == Method.GET) {
        getRequest(this)
    } else {
        postRequest(this)
    }
    // Checked again after the blocking call, so a context that stopped while the request was in
    // flight gets null instead of a result.
    if (c.alive) {
        return result
    }
    return null
}

private fun getRequest(request: ApiRequest): ApiResult {
    try {
        val httpRequest = Request.Builder().run {
            url(request.buildUrl())
            build()
        }
        val response = request.requestClient.newCall(httpRequest).execute()
        request.debug("get request finish, $httpRequest -> $response")

        // For a non-success status the response is closed unread, and an "unable to connect" error
        // is returned without parsing.
        if (!response.isSuccessful) {
            response.close()
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
        // The body is parsed as JSON; a missing body or a null parse result throws, and the catch
        // below turns it into an error result.
        return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
    } catch (e: Throwable) {
        request.error("get request error", e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}

private fun postRequest(request: ApiRequest): ApiResult {
    try {
        val requestBody = request.buildPostBody()
        val httpRequest = Request.Builder().run {
            post(requestBody)
            url(request.buildUrl())
            build()
        }
        val response = request.requestClient.newCall(httpRequest).execute()
        request.debug("post request finish, $httpRequest -> $response")

        if (!response.isSuccessful) {
            response.close()
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
        return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
    } catch (e: Throwable) {
        request.error("post request error", e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}

private fun ApiRequest.buildPostBody(): RequestBody {
    // With a body, a multipart form carries it as part "file" plus each param as a text part;
    // otherwise params form a url-encoded body, which is empty when params is null.
    body?.let {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipart.addFormDataPart("file", "file", it)
        params?.forEach { (key, value) -> multipart.addFormDataPart(key, value) }
        return multipart.build()
    }

    val formBody = FormBody.Builder()
    params?.forEach { (key, value) -> formBody.add(key, value) }
    return formBody.build()
}
