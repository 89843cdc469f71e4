package com.velbelix.masterclass.api

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Who asked for a request: its context, and what to do with the result.
 */
class Caller(val context: Context, val callback: ((ApiResult) -> Unit)? = null)

/**
 * Runs the request off the main thread and hands its result to the callback on the main thread,
 * while the caller's context is alive.
 */
internal inline fun <reified T : ApiResult> Caller.send(request: ApiRequest) {
    GlobalScope.launch(Pool.UI) {
        PoolContext(context).asyncApi<T, Context>(request) { result, _ -> callback?.invoke(result) }
    }
}
