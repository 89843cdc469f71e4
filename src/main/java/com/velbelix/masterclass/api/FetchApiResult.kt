/*
 * Sends the HTTP call described by an ApiRequest and turns every outcome into an ApiResult.
 * fetchApiResult checks that the PoolContext is alive, then routes GET to getRequest and every
 * other method to postRequest. Both helpers build an OkHttp request from request.buildUrl() and
 * run it synchronously on request.requestClient through the Firebase Performance wrapper, which
 * blocks the calling thread. A successful body is parsed as JSON with ApiResult.jsonParser. A
 * non-2xx status or any thrown error becomes an ApiResult with ok = false and an ErrorInfo whose
 * text comes from the app's string resources.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

// Skips the request, and drops its result, once the context is no longer alive.
internal suspend fun fetchApiResult(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    if (!context.alive) {
        return null
    }
    // Any method other than GET goes to postRequest, which always sends a POST.
    val res = if (request.method == Method.GET) {
        getRequest(request)
    } else {
        postRequest(request)
    }
    // Checked again after the blocking call, because the context can die while the request is in
    // flight; a late result is then discarded instead of being handed on.
    if (!context.alive) {
        return null
    }
    return res
}

/**
 * Sends no body, so everything a GET carries comes from request.buildUrl().
 */
private fun getRequest(request: ApiRequest): ApiResult {
    try {
        val req = Request.Builder()
            .url(request.buildUrl())
            .build()
        val resp = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
        request.debug("get request finish, $req -> $resp")
        if (resp.isSuccessful) {
            if (resp.isSuccessful) {
                // string() reads the whole body and closes it; a null body makes text!! throw,
                // which the outer catch turns into a network_error result.
                val text = resp.body?.string()
                return try {
                    // A body that does not parse, or parses to JSON null, throws here; the same
                    // parse in the catch then throws again, so the outer catch returns
                    // network_error.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                } catch (e: Exception) {
                    val res = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)
                    res!!
                }
            }
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_network)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "request_error", desc = errorMessage)
            }
        } else {
            // A status such as 404 or 500 lands here, and the body is closed unread so the
            // connection is released.
            resp.close()
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "network_error", desc = errorMessage)
            }
        }
    } catch (e: Throwable) {
        // Reached by an IOException from execute, a NullPointerException from !!, or a parse
        // failure, since Throwable covers them all.
        request.error("get request error", e)
        val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_request)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo(code = "network_error", desc = errorMessage)
        }
    }
}

/**
 * With request.body set, this sends a multipart form: the body as part "file" plus each param as a
 * text part. Without it, this sends a url-encoded form of the params, which is empty when params
 * is null.
 */
private fun postRequest(request: ApiRequest): ApiResult {
    try {
        val data: RequestBody = if (request.body != null) {
            MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("file", "file", request.body)
                request.params?.forEach { (name, value) ->
                    addFormDataPart(name, value)
                }
            }.build()
        } else {
            // For example, params a=1 and b=2 give the body "a=1&b=2".
            var urlEncodeBuilder = FormBody.Builder()
            request.params?.forEach { (name, value) ->
                urlEncodeBuilder = urlEncodeBuilder.add(name, value)
            }
            urlEncodeBuilder.build()
        }

        val req = Request.Builder()
            .post(data)
            .url(request.buildUrl())
            .build()
        val http = request.requestClient.newCall(req)

        val resp = FirebasePerfOkHttpClient.execute(http)
        request.debug("post request finish, $req -> $resp")
        // Results map to the same outcomes and error codes as in getRequest.
        if (resp.isSuccessful) {
            if (resp.isSuccessful) {
                val text = resp.body?.string()
                return try {
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                } catch (e: Exception) {
                    val res = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)
                    res!!
                }
            }
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_network)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "request_error", desc = errorMessage)
            }
        } else {
            resp.close()
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code = "network_error", desc = errorMessage)
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_request)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo(code = "network_error", desc = errorMessage)
        }
    }
}
