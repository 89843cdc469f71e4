/*
 * Runs an ApiRequest on the Pool.NET dispatcher, then calls the callback with any non-null result
 * and the value of context.get(). The callback runs after withContext returns, so it runs in the
 * caller's coroutine context.
 */
package com.velbelix.masterclass.api

import java.lang.reflect.Type
import kotlinx.coroutines.withContext

internal class ApiRequestAsyncNetAlso(val context: PoolContext<*>, private val callback: (ApiResult, Any?) -> Unit, val request: ApiRequest, val resultType: Type) {
    /**
     * Passes resultClass through as the Type that the response JSON is parsed into.
     */
    constructor(context: PoolContext<*>, resultClass: Class<out ApiResult>, callback: (ApiResult, Any?) -> Unit, request: ApiRequest) :
        this(context, callback, request, resultClass)

    suspend operator fun invoke() {
        withContext(Pool.NET) {
            ApiRequestAsyncNetAlsoResult(this@ApiRequestAsyncNetAlso).invoke()
        }?.let {
            try {
                callback(it, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
