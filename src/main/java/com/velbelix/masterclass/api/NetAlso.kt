package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

suspend fun <T> PoolContext<*>.netAlso(callback: (ApiResult, T) -> Unit, request: ApiRequest) {
    netAlso(this, callback, request)
}

@Suppress("UNCHECKED_CAST")
private suspend fun <T> PoolContext<*>.netAlso(c: PoolContext<*>, callback: (ApiResult, T) -> Unit, request: ApiRequest) {
    // The request runs on the pool's network context; the callback runs back on the caller's context.
    var result = withContext(Pool.NET) { request.sendApiRequest(c) }
    // Null means the context was not alive, so the callback is skipped. Exceptions thrown by the
    // callback are only printed.
    if (result != null) {
        try {
            callback(result, c.get() as T)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
}
