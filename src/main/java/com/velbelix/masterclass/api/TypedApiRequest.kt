/*
 * Runs a typed API request and converts the result to T. It then hands that result, with the
 * context's value, to a callback, unless the context stopped being alive. Because withContext has
 * returned by then, the callback runs on the caller's dispatcher.
 */
package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

suspend inline fun <reified T : Any, C : Any> apiRequest(
    context: PoolContext<C>,
    callback: (T, C?) -> Unit,
    request: ApiRequest
) {
    // The request runs on the network dispatcher; the result is dropped once the context is no longer alive.
    val result = withContext(Pool.NET) {
        if (context.alive) {
            val response = fetchApiResult<T>(request)
            // Checked again after the fetch so that a context that died mid-request never receives
            // the callback.
            if (context.alive) response else null
        } else {
            null
        }
    }
    result ?: return
    // Callback exceptions are printed, never rethrown.
    try {
        // When the result cannot be read as T, the callback is skipped without notice.
        callback.invoke(resultAs<T>(result) ?: return, context.get())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
