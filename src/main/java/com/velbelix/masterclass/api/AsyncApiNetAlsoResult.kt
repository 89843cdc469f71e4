/*
 * Performs the blocking HTTP call for an AsyncApiNetAlso by reading its request and pool context,
 * sending a GET or a form or multipart POST through the request's OkHttp client wrapped by
 * Firebase Performance, and parsing a successful body into ApiResult with the shared JSON parser.
 * Non-success statuses and any thrown error become an ApiResult with ok false and code
 * "network_error". A null return means the context was not alive.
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

/**
 * @desc: network
 */
internal class AsyncApiNetAlsoResult(
    private val outer: AsyncApiNetAlso<*>
) {

    fun invokeSuspend(): ApiResult? {
        // Checked first so that no request is sent for a context that is already dead.
        val result = if (outer.context.alive) {
            with(outer.request) {
                if (method == Method.GET) {
                    getRequest(this)
                } else {
                    postRequest(this)
                }
            }
        } else {
            null
        }

        // Checked again because the context may die while the request blocks, and a finished
        // result is then dropped as null.
        return result.takeIf { outer.context.alive }
    }

    private inline fun getRequest(request: ApiRequest): ApiResult? {
        try {
            val httpRequest: Request = Request.Builder()
                .url(request.buildUrl()).build()

            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
            request.debug("get request finish, $httpRequest -> $response")

            return if (response.isSuccessful) {
                val body = response.body?.string()
                // A null body or a null parse throws through !!, which the catch turns into the
                // error_request result instead of a crash.
                ApiResult.jsonParser.adapter<ApiResult>(ApiResult::class.java)
                    .fromJson(body!!)!!
            } else {
                // The body is not read on this path, so closing the response releases its
                // connection.
                response.close()
                ApiResult().apply {
                    ok = false
                    // Non-success statuses use the unable-connect message, while thrown errors
                    // below use error_request, so the two cases differ only in desc.
                    error = ErrorInfo(
                        code = "network_error",
                        desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
        } catch (t: Throwable) {
            // Catches Throwable, so errors as well as exceptions end up here.
            request.error("get request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }

    private inline fun postRequest(request: ApiRequest): ApiResult? {
        try {
            // With a body, a multipart form sends it as part "file" with filename "file" and adds
            // params as extra fields. Without a body, params go as a URL-encoded form, and null
            // params give an empty form.
            val requestBody = request.body?.let { body ->
                //请求体内容
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                //文件部分
                builder.addFormDataPart("file", "file", body)
                //添加参数
                request.params?.forEach { (k, v) -> builder.addFormDataPart(k, v) }
                //创建请求体
                builder.build()
            } ?: run {
                val formBodyBuilder: FormBody.Builder = FormBody.Builder()
                request.params?.forEach { (k, v) -> formBodyBuilder.add(k, v) }
                formBodyBuilder.build()
            }

            val httpRequest: Request = Request.Builder()
                .post(requestBody).url(request.buildUrl()).build()

            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
            request.debug("post request finish, $httpRequest -> $response")

            // Status handling here is the same as in getRequest.
            return if (response.isSuccessful) {
                val body = response.body?.string()
                ApiResult.jsonParser.adapter<ApiResult>(ApiResult::class.java)
                    .fromJson(body!!)!!
            } else {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        code = "network_error",
                        desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    )
                }
            }
        } catch (t: Throwable) {
            request.error("post request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    code = "network_error",
                    desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                )
            }
        }
    }
}
