/*
 * Sends an ApiRequest synchronously through its requestClient and turns the HTTP response into an
 * ApiResult, or returns null when the PoolContext is not alive before the call or stops being
 * alive during it. GET requests send only the URL from buildUrl. Other methods post either a
 * multipart form, when the request carries a body, or a plain form of params. A successful
 * response body is parsed as JSON with ApiResult.jsonParser. A non-success status or any thrown
 * error gives a failed result with a network_error code and a localized message. The call blocks
 * its thread, which is why ApiRequestNetAwait moves it onto Pool.NET.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.velbelix.masterclass.R
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class ApiRequestNetExecute {
    operator fun invoke(context: PoolContext<*>, request: ApiRequest): ApiResult? {
        // A dead context skips the network entirely and returns null, which ApiRequestNetAwait
        // treats as no callback.
        if (context.alive) {
            // Any method other than GET takes the POST branch below.
            val result = if (request.method == Method.GET) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    val url = request.buildUrl()
                    val builder = Request.Builder()
                    builder.url(url)
                    val httpRequest = builder.build()
                    val call = request.requestClient.newCall(httpRequest)
                    // Executes synchronously through the Firebase Performance wrapper, which
                    // records timing for the call.
                    val response = FirebasePerfOkHttpClient.execute(call)
                    request.debug("get request finish, $httpRequest -> $response")
                    if (response.isSuccessful) {
                        // Reading the body with string() consumes it and closes it, so the success
                        // path needs no explicit close.
                        val string = response.body?.string()
                        @Suppress("TooGenericExceptionCaught")
                        try {
                            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                        } catch (e: Exception) {
                            val adapter = ApiResult.jsonParser.adapter(ApiResult::class.java)
                            adapter.fromJson(string!!)!!
                        }
                    } else {
                        // Failed responses are closed here because their body is never read.
                        response.close()
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                        }
                    }
                } catch (e: Throwable) {
                    request.error("get request error", e)
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                    }
                }
            } else {
                @Suppress("TooGenericExceptionCaught")
                try {

                    var requestBody: RequestBody
                    val fileBody = request.body
                    // With a body present, the request becomes multipart/form-data: the body goes
                    // into a part named file with filename file, followed by one text part per
                    // param.
                    if (fileBody != null) {
                        val builder = MultipartBody.Builder()
                        builder.setType(MultipartBody.FORM)
                        builder.addFormDataPart("file", "file", fileBody)
                        request.params?.forEach { (key, value) -> builder.addFormDataPart(key, value) }
                        requestBody = builder.build()
                    } else {
                        // Without a body, params are sent form-urlencoded, and null params give an
                        // empty form that is still posted.
                        val formBuilder = FormBody.Builder()
                        request.params?.forEach { (key, value) ->
                            formBuilder.add(key, value)
                        }
                        requestBody = formBuilder.build()
                    }
                    val requestBuilder = Request.Builder()
                    requestBuilder.post(requestBody)
                    requestBuilder.url(request.buildUrl())
                    val httpRequest = requestBuilder.build()
                    val call = request.requestClient.newCall(httpRequest)
                    val response = FirebasePerfOkHttpClient.execute(call)
                    request.debug("post request finish, $httpRequest -> $response")
                    // Any status outside 200 to 299 is reported as an unreachable server, whatever
                    // the status code is.
                    if (!response.isSuccessful) {
                        response.close()
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                        }
                    } else {
                        val string = response.body?.string()
                        @Suppress("TooGenericExceptionCaught")
                        try {
                            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                        } catch (e: Exception) {
                            val adapter = ApiResult.jsonParser.adapter(ApiResult::class.java)
                            adapter.fromJson(string!!)!!
                        }
                    }
                } catch (e: Throwable) {
                    // POST failures are logged under a separate message, so logs show which branch
                    // failed.
                    request.error("post request error", e)
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                    }
                }
            }
            // The context may have been released while the request was running.
            return if (context.alive) result else null
        } else {
            return null
        }
    }
}
