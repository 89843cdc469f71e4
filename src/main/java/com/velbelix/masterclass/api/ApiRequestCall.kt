/*
 * Runs one ApiRequest and delivers the parsed ApiResult to a two-argument callback. invokeSuspend
 * switches to Pool.NET for netBody, which picks GET or POST from the request's method. A non-2xx
 * status, a thrown exception or an unparsable body becomes an ApiResult with ok false and code
 * network_error, never an exception. A null from netBody means the context died, and then the
 * callback is never called.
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
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * The callback takes Any? arguments, so it must cast the result and the second value itself.
 */
class ApiRequestCall(
    private val c: PoolContext<*>,
    val callback: Function2<Any?, Any?, Unit>,
    val request: ApiRequest
) {
    suspend fun invokeSuspend() {
        // The request runs on Pool.NET, and the callback then runs back on the caller's
        // dispatcher.
        val result = withContext(Pool.NET) { netBody() }
        if (result != null) {
            // Exceptions thrown by the callback are printed and swallowed, so they never reach the
            // coroutine.
            try {
                callback(result, c.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Blocks the calling thread, so it must not run on the main thread; invokeSuspend moves it to
     * Pool.NET.
     */
    fun netBody(): ApiResult? {
        // Alive is checked before and after the call, so a result that arrives after the context
        // has died is dropped and the callback is skipped.
        return if (!c.alive) null else (
                if (request.method == Method.GET) getRequest(request) else postRequest(request)
                ).takeIf { c.alive }
    }
    private fun getRequest(request: ApiRequest): ApiResult {
        return try {
            val httpRequest = Request.Builder().apply {
                url(buildUrl(request))
            }.build()
            // execute is synchronous; Android forbids it on the main thread.
            val result = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
            request.debug("get request finish, $httpRequest -> $result")
            // A 2xx answer is parsed as a plain ApiResult, so subclass fields in the JSON are
            // dropped here; ok and error come from the body.
            if (result.isSuccessful) {
                val body = result.body?.string()
                // A null body or a JSON null fails the `!!`, which the catch below turns into a
                // "network_error" result.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
            } else {
                // Closing releases the connection, since the body is never read on this path.
                result.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                }
            }
        } catch (t: Throwable) {
            // error_request marks a thrown failure, and error_unable_connect_server a non-2xx
            // status; both use code network_error.
            request.error("get request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
            }
        }
    }
    private fun postRequest(request: ApiRequest): ApiResult {
        return try {
            val requestBody: RequestBody
            // The body decides the encoding, so a request with a body and no params still goes
            // multipart with only the file part.
            if (request.body != null) {
                // With a body, this sends multipart: the body goes as part "file" with filename
                // "file", and params are added as text fields.
                requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "file", request.body!!).apply {
                    // Example: params {type=png} with a body give two parts, file and type.
                    request.params?.forEach { (key, value) ->
                        addFormDataPart(key, value)
                    }
                }.build()
            } else {
                // Without a body, params are form-encoded. Null params give an empty form.
                val builder = FormBody.Builder()
                request.params?.forEach {
                    builder.add(it.key, it.value)
                }
                requestBody = builder.build()
            }
            val httpRequest = Request.Builder().post(requestBody).apply {
                url(buildUrl(request))
            }.build()
            val result = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
            request.debug("post request finish, $httpRequest -> $result")
            if (!result.isSuccessful) {
                result.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                }
            } else {
                val body = result.body?.string()
                // A null body or a JSON null fails the `!!`, which the catch below turns into a
                // "network_error" result.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
            }
        } catch (t: Throwable) {
            request.error("post request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
            }
        }
    }
}
