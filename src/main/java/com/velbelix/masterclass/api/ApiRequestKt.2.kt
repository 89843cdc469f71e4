package com.velbelix.masterclass.api

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * 协程嵌套的一种，用于在Context中执行网络请求
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <reified T : ApiResult> Context.asyncApi(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (ApiResult, Context?) -> Unit
) {
    // The builder block and build() run at once on the caller's thread, so anything they throw
    // reaches the caller, not the callback.
    asyncApi<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 处理Api请求的协程创建方法
 *
 * 发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <reified T : ApiResult> Context.asyncApi(
    request: ApiRequest,
    crossinline callback: (ApiResult, Context?) -> Unit
) {
    // The request runs inside the block given to Pool. The callback receives the Context as
    // nullable and must check it before use.
    Pool.netAlso(PoolContext(this), { request.request<T>() }, callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApi(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (result: ApiResult, container: Fragment?) -> Unit
) {
    asyncApi<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 处理Api请求的协程创建方法
 *
 * 发起Api请求，并将结果返回到指定回调中
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApi(
    request: ApiRequest,
    crossinline callback: (result: ApiResult, container: Fragment?) -> Unit
) {
    Pool.netAlso(PoolContext(this), { request.request<T>() }, callback)
}

/**
 * 批量处理Api请求
 *
 * 执行完毕后，定位到指定回调，进而将数据返回其中
 *
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <reified T : ApiResult> Fragment.asyncApis(
    vararg requests: ApiRequest,
    crossinline callback: (List<ApiResult>, Fragment?) -> Unit
) {
    // Requests run one after another in vararg order within a single block, so the result list
    // matches that order; with no requests the callback gets an empty list.
    Pool.netAlso(PoolContext(this), { requests.map { it.request<T>() } }, callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 请求构建完成后发起Api请求，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 * 如果Api调用返回成功，则回调收到预设类型的数据，如果失败则为null
 */
inline fun <reified T : ApiResult> Context.asyncApiOrNull(
    crossinline block: ApiRequest.Builder.() -> Unit,
    crossinline callback: (T?, Context?) -> Unit
) {
    asyncApiOrNull<T>(ApiRequest.Builder().apply(block).build(), callback)
}

/**
 * 该方法用于简化业务代码中的Api调用流程
 *
 * 发起Api请求，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 * 如果Api调用返回成功，则回调收到预设类型的数据，如果失败则为null
 */
inline fun <reified T : ApiResult> Context.asyncApiOrNull(
    request: ApiRequest,
    crossinline callback: (T?, Context?) -> Unit
) {
    // A failed call reaches the callback as null instead of a result.
    Pool.netAlso(PoolContext(this), { request.requestOrNull<T>() }, callback)
}

/**
 * 该方法用于简化业务代码中的非Api调用流程
 *
 * 执行block，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Context可用
 *
 */
inline fun <T> Context.netAlso(
    crossinline block: () -> T,
    crossinline callback: (result: T, container: Context?) -> Unit
) {
    Pool.netAlso(PoolContext(this), block, callback)
}

/**
 * 该方法用于简化业务代码中的非Api调用流程
 *
 * 执行block，并将结果返回到指定回调中
 *
 * 所以，请保证在接口请求发起前，Fragment可用
 *
 */
inline fun <T> Fragment.netAlso(
    crossinline block: () -> T,
    crossinline callback: (result: T, container: Fragment?) -> Unit
) {
    Pool.netAlso(PoolContext(this), block, callback)
}
