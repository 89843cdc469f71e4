package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

/**
 * Run the Api with given callback
 */
public suspend fun <C : Any> runAsyncApi(context: PoolContext<C>, callback: (ApiResult, C?) -> Unit, request: ApiRequest) {
    // The blocking request runs on Pool.NET, and the callback then runs back in the caller's
    // coroutine context.
    val result = withContext(Pool.NET) {
        performRequest(context, request)
    }
    // The callback only runs for a result that was produced while the context stayed alive
    if (result != null) {
        try {
            callback.invoke(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
