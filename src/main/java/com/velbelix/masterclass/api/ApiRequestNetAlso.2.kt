package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class ApiRequestNetAlso(val context: PoolContext,
                        val callback: (r: ApiResult, c: Any?) -> Unit,
                        val request: ApiRequest) {

    // Runs on the network pool; yields null once the context is no longer alive.
    inner class Execute {
        fun invokeSuspend(): ApiResult? {
            return if (context.alive) {
                var r: ApiResult? = null
                if (request.method == Method.GET) {
                    try {
                        val builder = Request.Builder().url(request.buildUrl())
                        val get = builder.build()
                        // This blocks the pool thread until the response arrives;
                        // FirebasePerfOkHttpClient only wraps the call for tracing.
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(get))
                        GlobalHelper.logDebug(request, "get request finish, $get -> $response")

                        if(response.isSuccessful){
                            r = if(response.isSuccessful) {
                                val json = response.body?.string()
                                // A missing body or a JSON literal null throws here; the catch
                                // below turns that into a network_error result.
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            } else {
                                ApiResult().apply { ok = false; error = ErrorInfo("request_error", FrappuccinoApp.getApp().getString(R.string.error_network)) }
                            }
                        } else {
                            // A non-2xx status gets its own message, distinct from a thrown
                            // failure.
                            r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)) }
                        }
                    } catch(t: Throwable) {
                        GlobalHelper.logError(request, "get request error", t)
                        r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request)) }
                    }
                } else {
                    try {
                        // A body makes this multipart, with the body as a part named "file" and
                        // params as extra parts; without one, params go url-encoded.
                        val request1 = if (request.body != null) {
                            MultipartBody.Builder().apply {
                                setType(MultipartBody.FORM)
                                addFormDataPart("file", "file", request.body!!)

                                request.params?.forEach { (key, v) ->
                                    addFormDataPart(key, v)
                                }

                            }.build()
                        } else {
                            FormBody.Builder().apply {
                                request.params?.forEach { (key, v) ->
                                    add(key, v)
                                }
                            }.build()
                        }
                        val builder = Request.Builder()
                        builder.post(request1)
                        builder.url(request.buildUrl())
                        val post = builder.build()
                        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(post))
                        GlobalHelper.logDebug(request, "post request finish, $post -> $response")

                        if(response.isSuccessful){
                            r = if(response.isSuccessful) {
                                val json = response.body?.string()
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
                            } else {
                                ApiResult().apply { ok = false; error = ErrorInfo("request_error", FrappuccinoApp.getApp().getString(R.string.error_network)) }
                            }
                        } else {
                            r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)) }
                        }
                    } catch(t: Throwable) {
                        GlobalHelper.logError(request, "post request error", t)
                        r = ApiResult().apply { ok = false; error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request)) }
                    }
                }
                // The context is checked again after the blocking call, so a context that died
                // while the request was in flight gets no result and its callback never runs.
                if (context.alive) r else null
            } else {
                null
            }
        }
    }

    // Executes the request on the network pool and passes a non-null result to the callback.
    suspend fun invokeSuspend() {
        val result = withContext(Pool.NET) { Execute().invokeSuspend() }
        if (result != null) {
            // Exceptions from the callback are printed and swallowed so they do not reach the
            // calling coroutine.
            try {
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
