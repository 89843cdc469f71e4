package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

suspend fun <C : Any> asyncApiRequest(context: PoolContext<C>, callback: (ApiResult, C) -> Unit, request: ApiRequest) {
    val result = withContext(Pool.NET) { fetchApiResult(context, request) }
    // A null result means the context was released, so no callback runs.
    if (result != null) {
        try {
            callback.invoke(result, context.get())
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}
