package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

suspend fun netAlsoCallback(
    context: PoolContext,
    callback: (ApiResult, Any?) -> Unit,
    request: ApiRequest
) {
    val result = withContext(Pool.NET) {
        fetchApi(context, request)
    }
    // A null result means the context died, so the callback is skipped.
    if (result != null) {
        try {
            callback.invoke(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
