/*
 * Performs an API request synchronously and turns the outcome into an ApiResult, returning null
 * when the owning PoolContext is no longer alive. fetchApiResult checks the context before and
 * after calling performApiRequest. performApiRequest builds either a GET or a POST, whose body is
 * multipart when request.body is set and form-encoded otherwise. It executes the call through the
 * request's client with Firebase Performance instrumentation and hands successful bodies to
 * parseApiResult. A non-success status or any thrown Throwable yields an ApiResult with ok = false
 * and a network_error ErrorInfo rather than an exception.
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

fun fetchApiResult(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    // When the context is already dead, the else branch returns null from the function before any
    // network work starts.
    val result: ApiResult = if (context.alive) performApiRequest(request) else return null
    // The context may have been released while the request was running
    return if (context.alive) result else null
}

/**
 * Parses with ApiResult's shared JSON adapter. If that throws, the same adapter is tried once
 * more, and a second exception escapes to performApiRequest's catch; this includes the
 * NullPointerException from a null body.
 */
private fun parseApiResult(body: String?): ApiResult {
    return try {
        val jsonParser = ApiResult.Companion.jsonParser
        jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!

    } catch (err: Exception) {
        val kotlinParser = ApiResult.Companion.jsonParser
        val adapter = kotlinParser.adapter(ApiResult::class.java)
        adapter.fromJson(body!!)!!
    }
}

private fun performApiRequest(request: ApiRequest): ApiResult {
    // The GET block returns on every path, so control reaches the POST code only for other
    // methods.
    if (request.method === Method.GET) {
        // GET request
        return try {
            val getRequest = Request.Builder()
                    .url(buildUrl(request))
                    .build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(getRequest))
            request.debug("get request finish, $getRequest -> $response")
            if (response.isSuccessful) {
                val responseString = response.body?.string()
                parseApiResult(responseString)
            } else {
                // A non-success status closes the response without reading it and reports the
                // unable-to-connect string, whereas a thrown error below reports error_request.
                response.close()
                val message = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", message)
                }
            }
        } catch (err: Throwable) {
            request.error("get request error", err)
            val message = FrappuccinoApp.getApp().getString(R.string.error_request)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", message)
            }
        }

    }

    // POST request
    return try {
        // Example: with body set and params {a=1}, the payload is a multipart form with a "file"
        // part (filename "file") followed by a part a=1; with no body, the same params are sent
        // form-encoded as a=1.
        val payload = if (request.body != null) {
            val multipartPayload = MultipartBody.Builder()
            multipartPayload.setType(MultipartBody.FORM)
            multipartPayload.addFormDataPart("file", "file", request.body)
            val paramsList = request.params
            if (paramsList != null) {
                for ((key, value) in paramsList) {
                    multipartPayload.addFormDataPart(key, value)
                }
            }
            multipartPayload.build()

        } else {
            val formPayload = FormBody.Builder()
            val paramsList = request.params
            if (paramsList != null) {
                for ((key, value) in paramsList) {
                    formPayload.add(key, value)
                }
            }
            formPayload.build()
        }
        val postRequest = Request.Builder()
                .post(payload)
                .url(buildUrl(request))
                .build()
        // execute blocks the calling thread until the response arrives, which is why
        // asyncApiRequest calls this path inside withContext(Pool.NET).
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(postRequest))

        request.debug("post request finish, $postRequest -> $response")
        if (response.isSuccessful) {
            val responseString = response.body?.string()
            parseApiResult(responseString)
        } else {
            response.close()
            val message = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", message)
            }
        }
    } catch (err: Throwable) {
        // Catching Throwable means that parse failures from parseApiResult and exceptions while
        // building the request alike become an error_request result.
        request.error("post request error", err)
        val message = FrappuccinoApp.getApp().getString(R.string.error_request)
        ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", message)
        }
    }
}
