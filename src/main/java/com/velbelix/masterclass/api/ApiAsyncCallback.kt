/*
 * Runs the request on the network pool, then, back on the caller's dispatcher, passes a non-null
 * result and the context's current value to the callback.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

class ApiAsyncCallback(
    private val context: PoolContext<*>,
    private val callback: (ApiResult, Any?) -> Unit,
    private val request: ApiRequest) {

    suspend operator fun invoke() {
        val result = withContext(Pool.NET) {
            ApiAsyncWork(context, request).execute()
        }
        when {
            result != null -> {
                try {
                    // Exceptions thrown by the callback are printed and swallowed, not passed to
                    // the caller.
                    callback.invoke(result, context.get())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
