/*
 * Parses the data field of an answer as a type given at runtime. fetchData builds a
 * DataResponse<T> adapter on Pool.NET. Pool.fetch turns a failure into an IOException, and the
 * PoolContext fetch and fetchList forms turn that into null or an empty list.
 */
package com.velbelix.masterclass.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Runs the request on the network pool and reads the `data` of its answer as [type]; a String
 * type gets the raw body. Null when the context died.
 */
internal suspend fun PoolContext<*>.fetchData(request: ApiRequest, type: Type): ApiResult? = withContext(Pool.NET) {
    executeApiRequest<ApiResult>(request) { string ->
        if (type == String::class.java) {
            // The whole raw body becomes data, not the value of its data field.
            DataResponse(string).apply { ok = true }
        } else {
            val adapter: JsonAdapter<DataResponse<*>> =
                ApiResult.jsonParser.adapter(Types.newParameterizedType(DataResponse::class.java, type))
            adapter.fromJson(string)!!
        }
    }
}

/**
 * The data of the answer; throws with the error's desc when the call failed.
 */
@OptIn(ExperimentalStdlibApi::class)
internal suspend inline fun <reified T> Pool.fetch(context: PoolContext<*>, request: ApiRequest): T {
    val result = context.fetchData(request, typeOf<T>().javaType)
    // A null result, from a dead context, also throws, with a null message.
    if (result !is DataResponse<*> || !result.ok) throw IOException(result?.error?.desc)
    return result.data as T
}

/**
 * The data of the answer, or null when the call failed.
 */
internal suspend inline fun <reified T> PoolContext<*>.fetch(request: ApiRequest): T? =
    try {
        Pool.fetch<T>(this, request)
    } catch (e: Exception) {
        // Every Exception is swallowed, so callers cannot tell a failure from an answer whose data
        // is null.
        null
    }

/**
 * The list under `data`, empty when the call failed.
 */
internal suspend inline fun <reified T> ApiRequest.fetchList(context: PoolContext<*>): List<T> =
    context.fetch<List<T>>(this) ?: emptyList()
