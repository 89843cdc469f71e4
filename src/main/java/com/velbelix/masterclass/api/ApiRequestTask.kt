/*
 * Performs an HTTP call described by an ApiRequest away from the caller and hands the parsed
 * ApiResult to a callback. ApiRequestTask switches to Pool.NET, where NetRequest checks that the
 * PoolContext is alive, builds a GET or POST with OkHttp, runs it through FirebasePerfOkHttpClient
 * and turns each outcome into an ApiResult, using fail for errors. A null result means the context
 * was not alive before or after the call, and the callback is then skipped. The callback also
 * receives the context's current value from context.get().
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
 * Runs [request] on [Pool.NET] and passes a non-null result, together with the context's value, to [callback].
 */
internal class ApiRequestTask(
    private val context: PoolContext<*>,
    private val callback: (ApiResult, Any?) -> Unit,
    private val request: ApiRequest
) {

    suspend fun invokeSuspend() {
        // The network work runs on Pool.NET, and execution returns to the caller's dispatcher
        // before the callback runs.
        val result = withContext(Pool.NET) { NetRequest(context, request).invokeSuspend() }
        if (result != null) {
            // Exceptions thrown by the callback are printed and swallowed, so they never escape
            // invokeSuspend.
            try {
                callback.invoke(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    internal class NetRequest(
        private val context: PoolContext<*>,
        private val request: ApiRequest
    ) {
        suspend fun invokeSuspend(): ApiResult? {
            return if (context.alive) {
                // Every method other than Method.GET goes through postRequest.
                val apiResult = if (request.method == Method.GET) getRequest() else postRequest()
                // the context may have died while the request was running
                if (context.alive) apiResult else null
            } else {
                null
            }
        }

        /**
         * Builds a failed ApiResult whose ErrorInfo pairs the given code with the localized text
         * of messageRes.
         */
        private fun fail(messageRes: Int, code: String): ApiResult {
            val message = FrappuccinoApp.getApp().getString(messageRes)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(code, message)
            }
        }

        /**
         * Parses the response body as [ApiResult]; a non-successful response yields a request error.
         */
        private fun valueOfResponse(response: Response): ApiResult {
            if (response.isSuccessful) {
                // A null body makes string!! throw, and so does a null parse result; both callers
                // catch this and return the error_request failure.
                val string = response.body?.string()
                return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
            }
            return fail(R.string.error_network, "request_error")
        }

        private fun getRequest(): ApiResult {
            return try {
                val okRequest = Request.Builder()
                okRequest.url(request.buildUrl())
                val okhttpRequest = okRequest.build()
                val okhttpResponse =
                    FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okhttpRequest))
                request.debug("get request finish, $okhttpRequest -> $okhttpResponse")
                // Only 2xx responses are parsed. Reading the body with string() also releases the
                // response.
                if (okhttpResponse.isSuccessful) {
                    valueOfResponse(okhttpResponse)
                } else {
                    // The body is never read on this path, so the response is closed explicitly.
                    okhttpResponse.close()
                    fail(R.string.error_unable_connect_server, "network_error")
                }
            } catch (e: Throwable) {
                request.error("get request error", e)
                fail(R.string.error_request, "network_error")
            }
        }

        private fun postRequest(): ApiResult {
            val requestBody: RequestBody
            try {
                // With a body, a multipart form is sent: the body as part "file" with file name
                // "file", then each param as a text field.
                if (request.body != null) {
                    val multipartBuilder = MultipartBody.Builder()
                    multipartBuilder.setType(MultipartBody.FORM)
                    multipartBuilder.addFormDataPart("file", "file", request.body!!)
                    request.params?.run {
                        forEach { (key, value) ->
                            multipartBuilder.addFormDataPart(key, value)
                        }
                    }
                    requestBody = multipartBuilder.build()
                } else {
                    // Without a body, params are sent URL-encoded; with no params, the form is
                    // empty.
                    val formBuilder = FormBody.Builder()
                    request.params?.entries?.forEach {
                        val (key, value) = it
                        formBuilder.add(key, value)
                    }
                    requestBody = formBuilder.build()
                }
            } catch (e: Throwable) {
                request.error("post request error", e)
                return fail(R.string.error_request, "network_error")
            }
            return try {
                val okrequest = Request.Builder()
                okrequest.post(requestBody)
                okrequest.url(request.buildUrl())
                val okhttpRequest = okrequest.build()
                val okhttpResponse =
                    FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okhttpRequest))
                request.debug("post request finish, $okhttpRequest -> $okhttpResponse")
                // The unread response is closed before the failure result is returned.
                if (okhttpResponse.isSuccessful.not()) return fail(
                    R.string.error_unable_connect_server,
                    "network_error"
                ).also { okhttpResponse.close() }
                valueOfResponse(okhttpResponse)
            } catch (e: Throwable) {
                request.error("post request error", e)
                fail(R.string.error_request, "network_error")
            }
        }
    }
}
