package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import f0.FormBody
import f0.MultipartBody
import f0.Request
import kotlinx.coroutines.withContext
import s.a.a.a.g1.l.w0

/**
 * Runs the fetch on Pool.NET, then invokes the callback with the result and poolContext.get() only
 * when the result is non-null, so a dead context means no callback.
 */
internal suspend fun netAlso(poolContext: PoolContext, callback: (Any, Any) -> Unit, request: ApiRequest) {
    val value = withContext(Pool.NET) {
        fetchResult(poolContext, request)
    }
    // Exceptions thrown by the callback are printed and swallowed here instead of reaching the
    // calling coroutine.
    try {
        if (value != null) {
            callback(value, poolContext.get())
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

// The context is checked again after the request, as it may have gone away meanwhile.
private suspend fun fetchResult(
    poolContext: PoolContext,
    request: ApiRequest
): ApiResult? {
    return when {
        !poolContext.alive -> null
        else -> {
            val value = if (request.method === Method.GET) {
                request.getRequest()
            } else {
                request.postRequest()
            }
            return when {
                !poolContext.alive -> null
                else -> value
            }
        }
    }
}

private fun ApiRequest.getRequest(): ApiResult {
    return try {
        val req = Request.Builder().url(buildUrl()).build()
        // execute() blocks the current thread, which is why netAlso runs this inside Pool.NET.
        val resp = requestClient.newCall(req).execute()

        w0.d0(this, "get request finish, $req -> $resp", null, 2)
        if (resp.isSuccessful) {
            if (resp.isSuccessful) {
                val string = resp.body?.string()
                // A missing body or a null parse throws here and falls into the catch below,
                // giving a network_error result.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        "request_error",
                        FrappuccinoApp.getApp().getString(R.string.error_network)
                    )
                }
            }
        } else {
            // Non-2xx statuses become a failed result rather than an exception.
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
    } catch (e: Throwable) {
        // Any Throwable, including I/O failures, is reported as a failed ApiResult instead of
        // propagating.
        w0.G(this, "get request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo(
                "network_error",
                FrappuccinoApp.getApp().getString(R.string.error_request)
            )
        }
    }
}

private fun ApiRequest.postRequest(): ApiResult {
    return try {
        // With a body, this sends multipart form data: the body as a part named "file", plus each
        // param as a text field. Without one, it sends a URL-encoded form, which is empty when
        // params is null.
        val requestBody = if (body != null) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            builder.addFormDataPart("file", "file", body)
            params?.let {
                for ((key, value) in it) {
                    builder.addFormDataPart(key, value)
                }
            }
            builder.build()
        } else {
            val builder = FormBody.Builder()
            params?.let {
                for ((key, value) in it) {
                    builder.add(key, value)
                }
            }
            builder.build()
        }

        val req = Request.Builder().post(requestBody).url(buildUrl()).build()
        val resp = requestClient.newCall(req).execute()

        w0.d0(this, "post request finish, $req -> $resp", null, 2)
        if (resp.isSuccessful) {
            if (resp.isSuccessful) {
                val string = resp.body?.string()
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo(
                        "request_error",
                        FrappuccinoApp.getApp().getString(R.string.error_network)
                    )
                }
            }
        } else {
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
    } catch (e: Throwable) {
        w0.G(this, "post request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo(
                "network_error",
                FrappuccinoApp.getApp().getString(R.string.error_request)
            )
        }
    }
}
