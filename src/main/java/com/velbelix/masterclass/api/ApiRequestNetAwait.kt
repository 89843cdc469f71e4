/*
 * Runs the request's blocking network call on the Pool.NET dispatcher, then hands a non-null
 * result and the context's current value to the callback, printing anything the callback throws.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

class ApiRequestNetAwait<C : Any> {
    suspend operator fun invoke(context: PoolContext<C>, callback: (ApiResult, C?) -> Unit, request: ApiRequest) {
        val result = withContext(Pool.NET) {
            ApiRequestNetExecute().invoke(context, request)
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
