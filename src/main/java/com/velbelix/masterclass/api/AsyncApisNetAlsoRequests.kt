/*
 * Runs each request held by an AsyncApisNetAlso one after another on the calling thread and turns
 * every outcome into an ApiResult, keeping request order. invoke checks the context's alive flag
 * before starting and again after the last request. It returns null if the context is no longer
 * alive, so no callback follows. GET items go through getRequest and every other method through
 * postRequest; both pass successful responses to parseResponse. Failures never propagate: a
 * non-success status or any thrown error becomes an ApiResult with ok false and the network_error
 * code.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

internal class AsyncApisNetAlsoRequests(outer: AsyncApisNetAlso) {
    operator fun invoke(): List<ApiResult>? {
        // If the context is already not alive, no request is sent at all.
        return if (outer.context.alive) {
            val answer = ArrayList<ApiResult>()
            for (item in outer.requests) {
                answer.add(if (item.method == Method.GET) getRequest(item) else postRequest(item))
            }
            // The results are discarded if the context stopped being alive while the requests ran,
            // even though every request was already sent.
            answer.takeIf { outer.context.alive }
        } else {
            null
        }
    }

    private fun getRequest(apiRequest: ApiRequest): ApiResult {
        return try {
            val request = Request.Builder()
                .url(buildUrl(apiRequest))
                .build()
            val response = FirebasePerfOkHttpClient.execute(apiRequest.requestClient.newCall(request))
            apiRequest.debug("get request finish, $request -> $response")
            // A non-success status gives the unable-to-connect message, while any exception,
            // including one thrown while parsing, gives the generic request error from the catch
            // block.
            if (response.isSuccessful) {
                parseResponse(response)
            } else {
                // The response is closed here because parseResponse, which would read the body, is
                // skipped on this path.
                response.close()
                val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", errorMessage)
                }
            }
        } catch (e: Throwable) {
            apiRequest.error("get request error", e)
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_request)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", errorMessage)
            }
        }
    }

    private fun postRequest(apiRequest: ApiRequest): ApiResult {
        return try {
            // With a body, a multipart form is sent: one part named file carries the body, and
            // each param follows as a text part. Without a body, the params go as a url-encoded
            // form, which is empty when params is null.
            val postBody = if (apiRequest.body != null) {
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "file", apiRequest.body)
                    .apply {
                        apiRequest.params?.forEach {
                            this.addFormDataPart(it.key, it.value)
                        }
                    }
                    .build()
            } else {
                FormBody.Builder().also { builder ->
                    apiRequest.params?.forEach { builder.add(it.key, it.value) }
                }.build()
            }
            val request = Request.Builder()
                .post(postBody)
                .url(buildUrl(apiRequest))
                .build()
            val response = FirebasePerfOkHttpClient.execute(apiRequest.requestClient.newCall(request))
            apiRequest.debug("post request finish, $request -> $response")
            return if (response.isSuccessful) {
                parseResponse(response)
            } else {
                response.close()
                val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", errorMessage)
                }
            }
        } catch (e: Throwable) {
            apiRequest.error("post request error", e)
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_request)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", errorMessage)
            }
        }
    }

    private fun parseResponse(response: Response): ApiResult {
        if (!response.isSuccessful) {
            val errorMessage = FrappuccinoApp.getApp().getString(R.string.error_network)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", errorMessage)
            }
        }
        // A missing body or a JSON null makes a non-null assertion throw. The catch blocks in
        // getRequest and postRequest then turn that into an error result.
        return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string()!!)!!
    }

    private val outer = outer
}
