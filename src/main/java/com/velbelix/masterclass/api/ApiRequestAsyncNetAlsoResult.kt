/*
 * Builds and runs a blocking OkHttp call for an ApiRequest, timed through
 * FirebasePerfOkHttpClient, and turns the response into an ApiResult. invoke checks
 * parent.context.alive before and after the call and returns null if either check fails. GET sends
 * only the URL; any other method is sent as a POST with either a multipart body or a form body.
 * Responses that are not successful, and exceptions caught in getResult, become an ApiResult with
 * ok = false and a network_error ErrorInfo.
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

internal class ApiRequestAsyncNetAlsoResult(private val parent: ApiRequestAsyncNetAlso) {
    suspend operator fun invoke(): ApiResult? {
        if (parent.context.alive) {
            val result = getResult(parent.request)
            // The context may have stopped being alive while the call was blocking, so it is
            // checked again.
            if (parent.context.alive)
                return result
        }
        return null
    }

    /**
     * Exceptions from building, running or parsing the call are caught here, so callers get an
     * error result instead of an exception.
     */
    private fun getResult(request: ApiRequest): ApiResult {

        var result: ApiResult
        if (request.method == Method.GET) {
            try {
                val req = Request.Builder()
                        .url(request.buildUrl())
                        .build()
                val res = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
                request.debug("get request finish, $req -> $res")
                result = if (res.isSuccessful) {
                    parseResult(res)
                } else {
                    res.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                    }
                }
            } catch (e: Throwable) {
                request.error("get request error", e)
                result = ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                }
            }
        } else {
            // post method
            try {
                // If request.body is set, it goes out as a multipart part named "file" with
                // filename "file", and each param is added as a text part.
                val body = if (request.body != null) {
                    // 文件上传
                    MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "file", request.body!!)
                            .also { builder ->
                                request.params?.forEach { (key, value) ->
                                    builder.addFormDataPart(key, value)
                                }
                            }
                            .build()
                } else {
                    // Without a body, the params are form-encoded. A null params map gives an
                    // empty form.
                    FormBody.Builder().apply {
                        request.params?.forEach { (key, value) ->
                            add(key, value)
                        }
                    }.build()
                }

                // The method is not checked beyond GET, so every other value is sent as POST.
                val req = Request.Builder()
                        .post(body)
                        .url(request.buildUrl())
                        .build()
                val res = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
                request.debug("post request finish, $req -> $res")
                if (!res.isSuccessful) {
                    res.close()
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                    }
                }

                result = parseResult(res)
            } catch (e: Throwable) {
                request.error("post request error", e)
                result = ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
                }
            }
        }
        return result
    }

    // Parses the body with the expected result type, falling back to a plain ApiResult
    private fun parseResult(res: Response): ApiResult {
        // Both callers only pass successful responses, so this branch yields a request_error
        // result only if that changes.
        if (!res.isSuccessful) {
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", FrappuccinoApp.getApp().getString(R.string.error_network))
            }
        }
        // The body is read once into a string so that both parse attempts can use it. A null body
        // makes the !! below throw, and getResult turns that into an error_request result.
        val resStr = res.body?.string()
        return try {
            // The response is first parsed as the caller's resultType. If that throws, it is
            // parsed again as a plain ApiResult, and an exception from that second parse
            // propagates to getResult.
            ApiResult.jsonParser.adapter<ApiResult>(parent.resultType).fromJson(resStr!!)!!
        } catch (e: Exception) {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(resStr!!)!!
        }
    }
}
