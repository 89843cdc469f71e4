/*
 * Runs netAlsoResult on the Pool.NET dispatcher and passes the result and this context's value to
 * the callback, skipping null results.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

suspend fun PoolContext<*>.netAlsoCoroutine(
    callback: (apiResult: ApiResult?, value: Any?) -> Unit,
    request: ApiRequest
): Unit {
    val netResult = withContext(Pool.NET) { netAlsoResult(request) }
    if (netResult == null) return
    try {
        callback(netResult, this.get())
    } catch (error: Exception) {
        error.printStackTrace()
    }
}
