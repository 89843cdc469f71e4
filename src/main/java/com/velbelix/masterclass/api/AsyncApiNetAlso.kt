package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

/**
 * @desc: network
 */
internal class AsyncApiNetAlso<C : Any>(
    val context: PoolContext<C>,
    private val callback: (ApiResult, C?) -> Unit,
    val request: ApiRequest
) {

    suspend fun invokeSuspend() {
        // The request runs on the network context; the callback only gets a non-null result
        val result = withContext(Pool.NET) {
            AsyncApiNetAlsoResult(this@AsyncApiNetAlso).invokeSuspend()
        }
        if (result != null) {
            try {
                // An exception thrown by the callback is printed and swallowed here, so it never
                // propagates out of this coroutine.
                callback.invoke(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
