/*
 * Runs fetchApiResult on Pool.NET, then hands a non-null result and context.get() to callback,
 * printing any exception the callback throws.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

internal suspend fun runApiRequest(context: PoolContext<*>, callback: (ApiResult, Any?) -> Unit, request: ApiRequest) {
    val result = withContext(Pool.NET) {
        fetchApiResult(context, request)
    }
    if (result != null) {
        try {
            callback(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
