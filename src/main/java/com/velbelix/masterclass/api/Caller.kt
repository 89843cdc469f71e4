/*
 * Pairs an Android context with a result callback and launches requests for it. send and fetch
 * both start a coroutine on Pool.UI in GlobalScope, so no lifecycle cancels them; the context's
 * liveness decides whether the callback runs. The typed Caller factory adapts a (data, error)
 * callback and records the reified type, so fetch can parse data as that type.
 */
package com.velbelix.masterclass.api

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Who asked for a request: its context, and what to do with the result.
 */
class Caller(val context: Context, val callback: ((ApiResult) -> Unit)? = null) {
    /**
     * Set by the typed form: the type its callback reads the answer's data as.
     */
    var dataType: Type? = null
}

/**
 * The typed form: the callback gets the answer's data (null on failure) and the error text (null
 * on success). Run its request with [fetch].
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Caller(context: Context, crossinline callback: (T?, String?) -> Unit) =
    Caller(context) { result ->
        if (result.ok) callback((result as? DataResponse<*>)?.data as T?, null)
        else callback(null, result.error?.desc ?: result.error?.code)
    }.apply { dataType = typeOf<T>().javaType }

/**
 * Runs the request off the main thread and hands its result to the callback on the main thread,
 * while the caller's context is alive.
 */
internal inline fun <reified T : ApiResult> Caller.send(request: ApiRequest) {
    GlobalScope.launch(Pool.UI) {
        PoolContext(context).asyncApi<T, Context>(request) { result, _ -> callback?.invoke(result) }
    }
}

/**
 * Like [send], with the answer's data read as the caller's [Caller.dataType] (a [DataResponse]).
 */
fun Caller.fetch(request: ApiRequest) {
    GlobalScope.launch(Pool.UI) {
        // Without a dataType, data is parsed as Any, which gives Moshi's maps and lists. A null
        // result, from a dead context, skips the callback.
        PoolContext(context).fetchData(request, dataType ?: Any::class.java)?.let { callback?.invoke(it) }
    }
}
