/*
 * Runs one request synchronously on the calling thread and parses the answer into the given
 * ApiResult subclass. GET sends only the URL. Other methods post multipart when the request has a
 * body and a form otherwise. Parsing tries resultClass first, then plain ApiResult, so an answer
 * whose extra fields do not fit still yields ok and error. Every failure becomes an ApiResult with
 * ok false and code network_error. A context that is dead before or after the call yields null.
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

/** Runs [request] synchronously; returns null when [context] is not alive before or after the call. */
internal fun performRequest(request: ApiRequest, context: PoolContext<*>, resultClass: Class<out ApiResult>): ApiResult? {
    // Skips the network call entirely when the context is already gone.
    if (!context.alive) return null
    // Any method other than GET takes the POST branch.
    val result = when (request.method) {
                    Method.GET -> {
                        try {
                            // request.buildUrl() supplies the whole URL; nothing else is added to
                            // a GET.
                            val hRequest = Request.Builder().url(request.buildUrl()).build()
                            // The call executes synchronously on the calling thread. Wrapping it
                            // with Firebase Performance records its timing.
                            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(hRequest))
                            request.debug("get request finish, $hRequest -> $response")
                            if (response.isSuccessful) {
                                // string() reads the body fully and closes it, so it can be read
                                // only once; both parses reuse this string.
                                val body = response.body?.string()
                                // Falls back to the plain result type when the expected type does not parse
                                try {
                                    // A missing body or a JSON null makes both parses throw.
                                    // The outer catch then turns that into a "network_error"
                                    // result.
                                    ApiResult.jsonParser.adapter(resultClass).fromJson(body!!)!!
                                } catch (e: Exception) {
                                    // Example: an AccountResponse whose data has the wrong shape
                                    // fails the first parse and comes back as a plain ApiResult,
                                    // so checks for AccountResponse are false.
                                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
                                }
                            } else {
                                // Non-2xx status: the body is not parsed, and the result reports
                                // that the server could not be reached.
                                response.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                                }
                            }
                        } catch (error: Throwable) {
                            // Anything thrown, including a failed fallback parse or a network
                            // error, ends here.
                            request.error("get request error", error)
                            ApiResult().apply {
                                ok = false
                                // this.error is needed because the catch parameter is also named
                                // error.
                                this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                            }
                        }
                    }
                    else -> {
                        try {
                            // With a body, this sends multipart/form-data: the body goes in part
                            // "file" with filename "file", plus each param as a text field.
                            val multipartBody = request.body?.let {
                                MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("file", "file", it)
                                        .apply {
                                            // Param parts follow the file part in the map's
                                            // iteration order.
                                            request.params?.forEach { (key, value) -> addFormDataPart(key, value) }
                                        }
                                        .build()
                            }
                            // Without a body, params are URL-form-encoded. A null or empty params
                            // map posts an empty form.
                            val hRequest = Request.Builder().post(multipartBody ?: run {
                                val formBuilder = FormBody.Builder()
                                request.params?.forEach { (key, value) ->
                                    formBuilder.add(key, value)
                                }
                                formBuilder.build()
                            }).url(request.buildUrl()).build()
                            // Blocks the calling thread, so this must not run on the main thread,
                            // where Android forbids network access.
                            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(hRequest))
                            request.debug("post request finish, $hRequest -> $response")
                            if (response.isSuccessful) {
                                val body = response.body?.string()
                                // Falls back to the plain result type when the expected type does not parse
                                try {
                                    // A JSON null body passes fromJson but fails the !!. The
                                    // fallback then fails the same way, and the outer catch
                                    // handles it.
                                    ApiResult.jsonParser.adapter(resultClass).fromJson(body!!)!!
                                } catch (e: Exception) {
                                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
                                }
                            } else {
                                // close releases the connection, since the body is not consumed.
                                response.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                                }
                            }
                        } catch (error: Throwable) {
                            // error_request marks a thrown failure, and
                            // error_unable_connect_server a non-2xx status; both use code
                            // network_error.
                            request.error("post request error", error)
                            ApiResult().apply {
                                ok = false
                                this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                            }
                        }
                    }
                }
    // Re-checked after the call, so a context that died during the request receives nothing.
    return result.takeIf { context.alive }
}
