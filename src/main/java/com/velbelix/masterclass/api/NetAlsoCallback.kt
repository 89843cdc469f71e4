/*
 * Runs a request on the Pool.NET dispatcher, then hands the result and the context's current
 * content to a callback, skipping the callback when the context has died.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

suspend fun netAlsoCallback(
    context: PoolContext<*>,
    callback: (ApiResult, Any?) -> Unit,
    request: ApiRequest
) {
    // withContext suspends until fetchApi finishes, so the callback below runs on the calling
    // coroutine's dispatcher, not on NET.
    val result = withContext(Pool.NET) {
        fetchApi(context, request)
    }
    if (result != null) {
        try {
            callback.invoke(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * 在 NET 调度器上发起请求，并对请求的结果进行回调处理
 * @param c 请求上下文，失效时不再发起请求
 * @param callback 回调，参数为请求结果和上下文当前的内容
 * @param request 请求内容
 */
suspend inline fun <reified T : Any> CoroutineScope.netAlso(c: PoolContext<*>, noinline callback: (T, Any?) -> Unit, request: ApiRequest) {
    val result: T? = withContext(Pool.NET) {
        netAlsoRequest<T>(c, request)
    }
    if (null != result) { //上下文失效时结果为空，不回调
        try {
            callback(result, c.get())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
