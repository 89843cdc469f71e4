package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

/**
 * Runs the request on [Pool.NET] and passes a non-null result on to the callback.
 */
class ApiRequestCallback constructor(
    val context: PoolContext,
    private val callback: (ApiResult, Any?) -> Unit,
    val request: ApiRequest
) {

    suspend operator fun invoke() {
        // The blocking request runs on Pool.NET; a null result means the context was no longer
        // alive, so the callback is skipped.
        val result = withContext(Pool.NET) { ApiRequestExecutor(this@ApiRequestCallback)() }
        when (val res = result) {
            null -> Unit
            else -> try {
                callback(res, context.get())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
