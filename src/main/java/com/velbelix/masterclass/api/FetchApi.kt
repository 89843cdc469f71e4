/*
 * Performs blocking OkHttp calls described by an ApiRequest and turns each outcome into an
 * ApiResult. fetchApi checks the pool context, sends GET requests to getApi and every other method
 * to postApi, and drops the result if the context died in the meantime. Both helpers decode a
 * successful body as JSON. An HTTP failure or any thrown error becomes ok = false with the code
 * "network_error".
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * Returns null, not an error result, when the context is dead before or after the call, so callers
 * can tell "nobody is waiting" apart from a failed request.
 */
suspend fun fetchApi(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    return if (context.alive) {
        val result = if (request.method == Method.GET) {
            getApi(request)
        } else {
            postApi(request)
        }
        // The context may have died while the request was running
        if (context.alive) result else null
    } else null
}

private fun getApi(request: ApiRequest): ApiResult {
    return try {
        val httpRequest = Request.Builder()
            .url(buildUrl(request))
            .build()
        // execute() is OkHttp's synchronous call and blocks the current thread until the response
        // arrives.
        val response = request.requestClient.newCall(httpRequest).execute()
        request.debug("get request finish, $httpRequest -> $response")
        if (response.isSuccessful) {
            // A missing body gives null, and the !! below then throws, which the outer catch turns
            // into the error_request result.
            val bodyString = response.body?.string()
            try {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
            } catch (e: Exception) {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
            }
        }
        else ApiResult().apply {
            // Only this failure path closes the response explicitly; on success, string() reads
            // the body to the end and closes it.
            response.close()
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
        }
    } catch (e: Throwable) {
        request.error("get request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}

private fun postApi(request: ApiRequest): ApiResult {
    return try {
        // A body means an upload: a multipart form with the body under part "file" (filename
        // "file") and each param as a text part; otherwise the params go as a URL-encoded form.
        val requestBody = if (request.body != null) {
            val multipartBody = MultipartBody.Builder()
            multipartBody.setType(MultipartBody.FORM)
            multipartBody.addFormDataPart("file", "file", request.body)
            request.params?.forEach {
                multipartBody.addFormDataPart(it.key, it.value)
            }
            multipartBody.build()
        } else {
            val formBodyBuilder = FormBody.Builder()
            request.params?.forEach {
                formBodyBuilder.add(it.key, it.value)
            }
            formBodyBuilder.build()
        }

        val httpRequest = Request.Builder()
            .post(requestBody)
            .url(buildUrl(request))
            .build()
        val response = request.requestClient.newCall(httpRequest).execute()

        request.debug("post request finish, $httpRequest -> $response")
        // A non-2xx status maps to error_unable_connect_server, while exceptions map to
        // error_request, so the two messages separate a bad server reply from a failure to get any
        // reply.
        if (!response.isSuccessful) {
            response.close()
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
            }
        } else {
            val bodyString = response.body?.string()
            try {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
            } catch (e: Exception) {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}
