package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

/**
 * Null from performRequest means the context was not alive before or after the request, so the
 * callback is skipped.
 */
internal class ApiRequestAsyncNetAlso<C : Any>(
    private val context: PoolContext<C>,
    private val resultClass: Class<out ApiResult>,
    private val callback: (ApiResult, C) -> Unit,
    private val request: ApiRequest) {
    suspend operator fun invoke() {
        val result = withContext(Pool.NET) {
            performRequest(request, context, resultClass)
        }
        if (result != null) {
            try {
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
