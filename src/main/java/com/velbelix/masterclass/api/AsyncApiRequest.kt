/*
 * Runs an API request away from the caller's thread and passes the parsed ApiResult to a callback,
 * but only while the owning PoolContext is still alive. asyncApiRequest moves the blocking work
 * onto Pool.NET through fetchApiResult, then invokes the callback after withContext returns.
 * performRequest builds and executes the same GET, or form or multipart POST, on the calling
 * thread. Failed statuses and thrown errors never escape either function; they become an ApiResult
 * with ok = false and a network_error ErrorInfo.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext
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

/**
 * The callback receives context.get(), which may be null, and is skipped entirely when
 * fetchApiResult returns null because the context is no longer alive.
 */
suspend fun <C : Any> asyncApiRequest(context: PoolContext<C>, callback: (ApiResult, C?) -> Unit, request: ApiRequest) {
    val result = withContext(Pool.NET) { fetchApiResult(context, request) }
    if (result != null) {
        // Exceptions thrown by the callback are caught and printed, so they do not propagate out
        // of the coroutine.
        try {
            callback.invoke(result, context.get())
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}

/**
 * Liveness is checked both before sending and after the response arrives, so a context released
 * mid-request yields null rather than a result.
 */
internal fun performRequest(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    if (!context.alive) return null
    // Only Method.GET is sent as a GET; every other method falls to the else branch and is sent as
    // a POST.
    val result: ApiResult = when (request.method) {
        Method.GET -> try {
            val req = Request.Builder().run {
                url(request.buildUrl())
                build()
            }
            val r: Response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
            request.debug("get request finish, $req -> $r")
            // A null body makes string!! throw, and a null parse makes the second !! throw; both
            // land in the catch below and become an error_request result.
            if (r.isSuccessful) {
                val string = r.body?.string()
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
            } else {
                // Non-success responses are closed unread and reported with the unable-to-connect
                // message, so the server's own error body is discarded.
                r.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        "network_error",
                        FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught rather than only I/O errors, so any failure in this branch,
            // including a parse error, turns into ok = false instead of an exception.
            request.error("get request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
        else -> try {
            // A body is uploaded as a multipart "file" part, otherwise the params are sent form-encoded
            val requestBody: RequestBody = if (request.body != null) {
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    // The uploaded part is named "file" with filename "file", and each param
                    // follows it as a plain form-data part.
                    addFormDataPart("file", "file", request.body)
                    request.params?.forEach { (k, v) ->
                        addFormDataPart(k, v)
                    }
                    build()
                }
            } else {
                FormBody.Builder().run {
                    request.params?.forEach { (k, v) ->
                        add(k, v)
                    }
                    build()
                }
            }
            val req = Request.Builder().run {
                post(requestBody)
                url(request.buildUrl())
                build()
            }
            val r: Response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
            request.debug("post request finish, $req -> $r")
            if (r.isSuccessful) {
                val string = r.body?.string()
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
            } else {
                r.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        "network_error",
                        FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
        } catch (e: Throwable) {
            request.error("post request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }
    return if (context.alive) result else null
}
