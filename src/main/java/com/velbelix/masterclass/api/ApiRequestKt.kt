/*
 * Runs blocking HTTP calls for an ApiRequest and delivers the outcome to callbacks bound to a
 * Context or Fragment. The public extensions build or accept requests and pass a deferred block
 * plus a callback to Pool.netAlso. The internal netAlso runs fetchResult on Pool.NET. fetchResult
 * picks getRequest or postRequest by method and checks that the PoolContext is alive both before
 * and after the call. Both request helpers turn a non-successful status or any thrown error into
 * an ApiResult with ok = false and an ErrorInfo, so callers get a result object instead of an
 * exception.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import kotlinx.coroutines.withContext
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Switches to Pool.NET only for the network work, then resumes in the caller's coroutine context
 * to invoke the callback. A null value means the context died, so the callback is skipped.
 * Exceptions thrown by the callback are printed and swallowed rather than propagated.
 */
internal suspend fun netAlso(poolContext: PoolContext<*>, callback: (Any, Any?) -> Unit, request: ApiRequest) {
    val value = withContext(Pool.NET) {
        fetchResult(poolContext, request)
    }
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
    poolContext: PoolContext<*>,
    request: ApiRequest
): ApiResult? {
    return when {
        !poolContext.alive -> null
        else -> {
            // This is an identity check against Method.GET; every other method is sent through
            // postRequest.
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
        // execute() blocks the current thread, which is why the only caller, fetchResult, is
        // reached through withContext(Pool.NET).
        val resp = requestClient.newCall(req).execute()

        this.debug("get request finish, $req -> $resp")
        if (resp.isSuccessful) {
            if (resp.isSuccessful) {
                val string = resp.body?.string()
                // A null body or a JSON literal null makes the !! throw. The catch below then
                // turns it into a network_error carrying error_request.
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
            // Closing releases the connection. On the success path, calling string() on the body
            // has already consumed and closed it.
            resp.close()
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
    } catch (e: Throwable) {
        // Throwable covers I/O failures, parse errors and the NullPointerException from the !!
        // above, so this method never throws.
        this.error("get request error", e)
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
        // When a body is present, the request becomes multipart: the body goes in a part named
        // file with filename file, and params become text parts. Otherwise params are url-encoded,
        // and a null map gives an empty form.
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

        this.debug("post request finish, $req -> $resp")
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
            // Closed for the same reason as in getRequest, since an unsuccessful response body is
            // never read here.
            resp.close()
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
    } catch (e: Throwable) {
        this.error("post request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo(
                "network_error",
                FrappuccinoApp.getApp().getString(R.string.error_request)
            )
        }
    }
}

/**
 * 协程嵌套的一种，用于在Context中执行网络请求
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <reified T : ApiResult> Context.asyncApi(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (ApiResult, Context?) -> Unit
) {
    // The builder block runs right away on the caller's thread. Only the built request is handed
    // on, so builder errors surface here rather than in the background.
    asyncApi<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 处理Api请求的协程创建方法
 *
 * 发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <reified T : ApiResult> Context.asyncApi(
    request: ApiRequest,
    crossinline callback: (ApiResult, Context?) -> Unit
) {
    // The request is wrapped in a lambda so it executes wherever Pool.netAlso runs the block, not
    // on the calling thread.
    Pool.netAlso(this, { request.request<T>() }, callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApi(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (result: ApiResult, container: Fragment?) -> Unit
) {
    asyncApi<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 处理Api请求的协程创建方法
 *
 * 发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApi(
    request: ApiRequest,
    crossinline callback: (result: ApiResult, container: Fragment?) -> Unit
) {
    Pool.netAlso(this, { request.request<T>() }, callback)
}

/**
 * 批量处理Api请求
 *
 * 执行完毕后，定位到指定回调，进而将数据返回其中
 *
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApis(
    vararg requests: ApiRequest,
    crossinline callback: (List<ApiResult>, Fragment?) -> Unit
) {
    // map runs the requests one after another. The result list keeps the vararg order, so callback
    // index i matches requests[i].
    Pool.netAlso(this, { requests.map { it.request<T>() } }, callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 * 如果Api调用返回成功，则回调收到预设类型的数据，如果失败则为null
 */
inline fun <reified T : ApiResult> Context.asyncApiOrNull(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (T?, Context?) -> Unit
) {
    asyncApiOrNull<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 发起Api请求，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 * 如果Api调用返回成功，则回调收到预设类型的数据，如果失败则为null
 */
inline fun <reified T : ApiResult> Context.asyncApiOrNull(
    request: ApiRequest,
    crossinline callback: (T?, Context?) -> Unit
) {
    // The nullable T delivered to the callback comes from requestOrNull rather than request.
    Pool.netAlso(this, { request.requestOrNull<T>() }, callback)
}

/**
 * 该方法用于简化业务代码中的非Api调用流程
 *
 * 执行block，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <T> Context.netAlso(
    crossinline block: () -> T,
    crossinline callback: (result: T, container: Context?) -> Unit
) {
    // Any block can be passed here, not just an API call, and its result reaches the callback
    // together with the context.
    Pool.netAlso(this, block, callback)
}

/**
 * 该方法用于简化业务代码中的非Api调用流程
 *
 * 执行block，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <T> Fragment.netAlso(
    crossinline block: () -> T,
    crossinline callback: (result: T, container: Fragment?) -> Unit
) {
    // Fragment counterpart of the Context overload above. The callback receives the fragment as
    // its container argument.
    Pool.netAlso(this, block, callback)
}
