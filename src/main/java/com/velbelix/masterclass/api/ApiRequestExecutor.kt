/*
 * Sends one ApiRequest over OkHttp and turns the reply into an ApiResult, dropping the result when
 * the caller's context is no longer alive. invoke checks liveness, runs fetch on the calling
 * thread, then checks liveness again. fetch sends GET requests with no body and every other method
 * as a POST with a form or multipart body. Server-side failures and thrown errors both become an
 * ApiResult with ok = false and the code "network_error", differing only in the message string.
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

/**
 * Executes the request of [parent]; the result is dropped once the context is no longer alive.
 */
class ApiRequestExecutor(
    private val parent: ApiRequestCallback
) {

    /**
     * Returns null when the context is dead either before the call or after it finishes; otherwise
     * returns whatever fetch produced.
     */
    operator fun invoke(): ApiResult? {
        return when (parent.context.alive) {
            // The second alive check is needed because fetch blocks until the response arrives,
            // and the context can die during that wait.
            true -> fetch(parent.request).let { res -> if (parent.context.alive) res else null }
            false -> null
        }
    }

    /**
     * app网络请求接口
     */
    private fun fetch(request: ApiRequest): ApiResult {
        // Only Method.GET takes this branch; any other method falls through to the POST branch
        // below.
        return when (request.method == Method.GET) {
            true -> {
                try {
                    val client = request.requestClient
                    val raw = Request.Builder()
                    raw.url(request.buildUrl())
                    val req = raw.build()
                    // Runs the call synchronously through the Firebase Performance wrapper, so the
                    // calling thread is blocked until OkHttp returns or throws.
                    val res = FirebasePerfOkHttpClient.execute(client.newCall(req))
                    request.debug("get request finish, $req -> $res")
                    when (res.isSuccessful) {
                        false -> {
                            // A non-2xx response is closed here because its body is never read on
                            // this path.
                            res.close()
                            val msg = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", msg)
                            }
                        }
                        true -> {
                            // The body can be read only once, so it is kept as a string for
                            // parsing.
                            val text = res.body?.string()
                            try {
                                // A null body or a JSON null makes the !! throw; if parsing still
                                // fails in the catch, the exception reaches the outer catch and
                                // yields the error_request result.
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                            } catch (ex: Exception) {
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // Catches Throwable, so IO errors, parse failures and errors from buildUrl all
                    // end up as an ApiResult rather than propagating to the caller.
                    request.error("get request error", ex)
                    val msg = FrappuccinoApp.getApp().getString(R.string.error_request)
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", msg)
                    }

                }
            }
            false -> {
                try {
                    val requestBody = request.body
                    // With a body, sends multipart form data whose part is named "file" with
                    // filename "file", followed by params as text fields; without a body, params
                    // are URL-encoded, and null params give an empty form.
                    val reqBody: RequestBody = if (requestBody != null) {
                        val multipartBuilder = MultipartBody.Builder()
                        multipartBuilder.setType(MultipartBody.FORM)
                        multipartBuilder.addFormDataPart("file", "file", requestBody)
                        request.params?.forEach {
                            multipartBuilder.addFormDataPart(it.key, it.value)
                        }
                        multipartBuilder.build()
                    } else {
                        val formBuilder = FormBody.Builder()
                        request.params?.forEach {
                            formBuilder.add(it.key, it.value)
                        }
                        formBuilder.build()
                    }

                    val client = request.requestClient
                    var builder = Request.Builder()
                    // Request.Builder.post also sets the method to POST, so a PUT or DELETE
                    // request is sent as a POST.
                    builder = builder.post(reqBody)
                    builder = builder.url(request.buildUrl())
                    val req = builder.build()
                    val res = FirebasePerfOkHttpClient.execute(client.newCall(req))
                    request.debug("post request finish, $req -> $res")
                    when (res.isSuccessful) {
                        false -> {
                            res.close()
                            val msg = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", msg)
                            }
                        }
                        true -> {
                            val text = res.body?.string()
                            try {
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                            } catch (ex: Exception) {
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
                            }
                        }
                    }

                } catch (ex: Throwable) {
                    // Same fallback as the GET branch, logged under a different message.
                    request.error("post request error", ex)
                    val msg = FrappuccinoApp.getApp().getString(R.string.error_request)
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", msg)
                    }

                }
            }
        }
    }
}
