/*
 * Sends one ApiRequest over OkHttp, timed through FirebasePerfOkHttpClient, and turns the JSON
 * reply into an ApiResult. GET takes its own path, and every other method is sent as POST. A
 * non-2xx response and any thrown error both become an ApiResult with ok = false and a
 * network_error ErrorInfo; only the message string tells them apart. Null is returned only when
 * the context is no longer alive, before any request is made.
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
 * api request
 */
internal suspend fun loadApiResult(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    /**
     * runs in net pool.
     */
    if (!context.alive) return null

    // The GET branch returns in every case, so the code below only handles methods other than GET.
    if (request.method == Method.GET) {
        return try {
            val get = Request.Builder()
                    .url(request.buildUrl())
                    .build()
            val res = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(get))
            request.debug("get request finish, $get -> $res")
            // isSuccessful holds for codes 200–299; the response is closed here because its body
            // is never read.
            if (!res.isSuccessful) {
                res.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                            "network_error",
                            FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
            val string = res.body?.string()
            // A missing body or a null parse throws from the !! and is reported through the catch
            // below with the error_request message.
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
        } catch (e: Throwable) {
            request.error("get request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                        "network_error",
                        FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    return try {
        // Without a body, params are sent as a url-encoded form. With a body, a multipart form is
        // built: the body becomes a part named "file" with filename "file", and each param follows
        // as a text part.
        val body: RequestBody = if (request.body == null) {
            FormBody.Builder().run {
                request.params?.forEach { (k, v) ->
                    add(k, v)
                }
                build()
            }
        } else {
            MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { (k, v) ->
                    addFormDataPart(k, v)
                }
            }.build()
        }

        val post = Request.Builder()
                .post(body)
                .url(request.buildUrl())
                .build()
        val res = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(post))
        request.debug("post request finish, $post -> $res")
        if (!res.isSuccessful) {
            res.close()
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                        "network_error",
                        FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
        val string = res.body?.string()
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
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
