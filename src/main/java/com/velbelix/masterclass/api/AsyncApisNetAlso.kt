package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

internal class AsyncApisNetAlso(context: PoolContext<*>, callback: (List<ApiResult>, Any?) -> Unit, requests: Array<out ApiRequest>) {
    suspend operator fun invoke() {
        // The requests run on the network dispatcher; the callback only gets a non-null result.
        val result = withContext(Pool.NET) {
            AsyncApisNetAlsoRequests(this@AsyncApisNetAlso).invoke()
        }
        // A null result means the context was no longer alive, so the callback is skipped.
        if (result != null) {
            // A throwing callback is only logged, so it never fails the coroutine.
            try {
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    val requests = requests
    val context = context
    private val callback = callback
}
