/*
 * Reports that the user finished reading an article by sending the given request on the Pool.NET
 * dispatcher and logging the outcome with the event's docId. The card extension sends the request
 * only while the pool context is alive and drops the result if the pool dies before the request
 * completes. performRequest builds a GET or POST OkHttp call, runs it through Firebase Performance
 * instrumentation and maps errors to failure results with failureResult. Successful responses are
 * decoded into ApiResult by parseResponse.
 */
package com.velbelix.masterclass.page.article.raml

import android.content.Context
import android.util.Log

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.model.Event
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import com.velbelix.masterclass.R

/**
 * Suspends while the call runs on Pool.NET and returns nothing, so the outcome reaches only the
 * log. The first pool.alive check means no request is sent once the pool is released.
 */
suspend fun ArticleFooterCard.reportArticleFinishedAsyncApi(pool: PoolContext<Context>, request: ApiRequest, event: Event) {
    val result = withContext(Pool.NET) {
        if (pool.alive) {
            val response = performRequest(request)
            // the result is dropped if the pool was released while the request ran
            if (pool.alive) response else null
        } else {
            null
        }
    }

    // A null result means the pool was not alive, so nothing is logged.
    if (result != null) {
        try {
            val context: Context? = pool.get()
            // Logs only when INFO is enabled for loggerTag. Any exception in this block is
            // printed, not thrown.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user read finish article ${event.docId}, result ${result.ok}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Every Throwable is caught and turned into a "network_error" failure. A non-2xx status gives
 * error_unable_connect_server, and an exception, including one from parseResponse, gives
 * error_request.
 */
private fun performRequest(request: ApiRequest): ApiResult {
    return if (request.method == Method.GET) {
        try {
            val rawRequest = Request.Builder().url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(rawRequest))
            request.debug("get request finish, $rawRequest -> $response")

            if (response.isSuccessful) {
                parseResponse(response)
            } else {
                // The body of an unsuccessful response is never read, so closing it here releases
                // the connection.
                response.close()
                failureResult("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
            }
        } catch (e: Throwable) {
            request.error("get request error", e)
            failureResult("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    } else {
        try {
            // With a body, a multipart form carries it as the part named "file", with each param
            // as a text part. Without a body, the params become a URL-encoded form, and null
            // params give an empty form.
            val requestBody = if (request.body != null) {
                val builder = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("file", "file", request.body)
                }
                request.params?.forEach {
                    builder.addFormDataPart(it.key, it.value)
                }
                builder.build()
            } else {
                val builder = FormBody.Builder()
                request.params?.forEach {
                    builder.add(it.key, it.value)
                }
                builder.build()
            }
            // Any method other than GET is sent as POST.
            val rawRequest = Request.Builder().url(buildUrl(request)).post(requestBody).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(rawRequest))
            request.debug("post request finish, $rawRequest -> $response")

            if (response.isSuccessful) {
                parseResponse(response)
            } else {
                response.close()
                failureResult("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
            }
        } catch (e: Throwable) {
            request.error("post request error", e)
            failureResult("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }
}

/**
 * A null body or a null decode throws through !!, and the caller reports it as error_request.
 */
private fun parseResponse(response: Response): ApiResult {
    if (!response.isSuccessful) {
        return failureResult("request_error", FrappuccinoApp.getApp().getString(R.string.error_network))
    }
    val bodyString = response.body?.string()
    // parsing is tried a second time when the first attempt fails
    return try {
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
    } catch (e: Exception) {
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString!!)!!
    }
}

/**
 * Builds a failed ApiResult with ok=false and the given code and message, for example
 * "network_error" with a localized text.
 */
private fun failureResult(code: String, message: String): ApiResult {
    return ApiResult().apply {
        this.ok = false
        this.error = ErrorInfo(code, message)
    }
}
