/*
 * Runs loadApiResult on Pool.NET and passes any non-null result to the callback together with
 * context.get(); an Exception thrown by the callback is printed and then dropped.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

// async api execute call when you need callback.
suspend fun runAsyncApiOrNull(context: PoolContext<*>, callback: (ApiResult, Any?) -> Unit, request: ApiRequest) {
    withContext(Pool.NET) { loadApiResult(context, request) }?.let {
        try {
            callback(it, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
