/*
 * Sends an ApiRequest synchronously through the request's own OkHttp client, wrapped by Firebase
 * Performance monitoring, and turns the reply into an ApiResult. netAlsoResult picks GET or POST
 * by the request method and drops the result when the context is not alive before or after the
 * call. Error statuses and caught exceptions both become a result with ok false and code
 * network_error.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

suspend fun PoolContext<*>.netAlsoResult(request: ApiRequest): ApiResult? {
    if (!alive) {
        return null
    }
    val result = if (request.method == Method.GET) {
        getRequestResult(request)
    } else {
        postRequestResult(request)
    }
    // Liveness is checked again because the blocking call may outlast the context, and a null
    // tells callers to drop the reply.
    return if (alive) result else null
}

private fun getRequestResult(request: ApiRequest): ApiResult {
    try {
        val url = buildUrl(request)
        val requestGet = Request.Builder().url(url).build()
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(requestGet))
        request.debug("get request finish, $requestGet -> $response")
        if (response.isSuccessful) {
            // A successful status with a missing body, or JSON that parses to null, throws here
            // and is reported by the catch below as a request error.
            val json = response.body?.string()!!
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json)!!
        } else {
            // Closing the unread response releases its connection, and the user gets the
            // server-unreachable message rather than the request-error one.
            response.close()
            val errorMsg = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "network_error", desc = errorMsg)
            }
        }
    } catch (e: Throwable) {
        request.error("get request error", e)
        val errorMsg = FrappuccinoApp.getApp().getString(R.string.error_request)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo(code = "network_error", desc = errorMsg)
        }
    }
}

private fun postRequestResult(request: ApiRequest): ApiResult {
    try {
        val requestBody = if (request.body != null) {
            // With a body, the request goes out as multipart form data: the body is the part named
            // file, and each parameter is a text part. Otherwise the parameters are sent
            // URL-form-encoded.
            val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            bodyBuilder.addFormDataPart("file", "file", request.body)
            request.params?.forEach { (name, value) -> bodyBuilder.addFormDataPart(name, value) }
            bodyBuilder.build()
        } else {
            val builder = FormBody.Builder()
            request.params?.forEach { (name, value) -> builder.add(name, value) }
            builder.build()
        }
        val requestPost = Request.Builder().post(requestBody).url(buildUrl(request)).build()
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(requestPost))
        request.debug("post request finish, $requestPost -> $response")
        if (response.isSuccessful) {
            val json = response.body?.string()!!
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json)!!
        } else {
            response.close()
            val errorMsg = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "network_error", desc = errorMsg)
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        val errorMsg = FrappuccinoApp.getApp().getString(R.string.error_request)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo(code = "network_error", desc = errorMsg)
        }
    }
}
