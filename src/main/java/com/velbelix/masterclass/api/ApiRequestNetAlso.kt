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

class ApiRequestNetAlso(
    private val context: PoolContext,
    private val callback: (Any?, Any?) -> Unit,
    private val request: ApiRequest
) {
    suspend fun callback() {
        // The blocking OkHttp call below runs on Pool.NET, and the caller suspends until the
        // result comes back.
        withContext(Pool.NET) {
            // the result is dropped if the context died before or during the request
            if (context.alive) {
                val res = resolve(request)
                if (context.alive) res else null
            } else null
        }?.let {
            try {
                // An exception thrown by the callback is only printed. It is not passed on to the
                // coroutine that called this method.
                callback(it, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun resolve(request: ApiRequest): ApiResult {
        // Any method other than GET is sent as a POST.
        return if (request.method == Method.GET) {
            getRequest(request)
        } else {
            postRequest(request)
        }
    }

    private fun getRequest(request: ApiRequest): ApiResult {
        try {
            val okRequest = Request.Builder().url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okRequest))

            request.d("get request finish, $okRequest -> $response")

            if (response.isSuccessful) {
                return parseResult(response)
            }
            // A non-2xx status gives "network_error" with the unable-to-connect message. A thrown
            // error gives the same code but the generic request message.
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    message = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        } catch (e: Throwable) {
            // This catches Throwable, so JSON parse failures from parseResult end up here along
            // with I/O errors.
            request.e("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    message = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    private fun postRequest(request: ApiRequest): ApiResult {
        try {
            val body: RequestBody = request.body?.let {
                // has file
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    addFormDataPart("file", "file", it)
                    request.params?.let { params ->
                        for ((key, value) in params) {
                            addFormDataPart(key, value)
                        }
                    }
                    build()
                }
            } ?: run {
                // Without a body, params are form-encoded. No params sends an empty form.
                FormBody.Builder().run {
                    request.params?.let { params ->
                        for ((key, value) in params) {
                            add(key, value)
                        }
                    }
                    build()
                }
            }

            val okRequest = Request.Builder().post(body).url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(okRequest))

            request.d("post request finish, $okRequest -> $response")

            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        code = "network_error",
                        message = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
            return parseResult(response)
        } catch (e: Throwable) {
            request.e("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    message = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    // a missing body makes this throw, which the callers report as a request error
    private fun parseResult(response: Response): ApiResult {
        return if (response.isSuccessful) {
            val string = response.body?.string()
            // A JSON literal null also makes fromJson return null, and the !! then throws.
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
        } else {
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "request_error",
                    message = FrappuccinoApp.getApp().getString(R.string.error_network)
                )
            }
        }
    }
}
