/*
 * Describes API calls and runs them through OkHttp. A Builder gathers method, path, params and an
 * optional upload body into an ApiRequest. executeApiRequest sends it as a GET, or as a POST whose
 * body is multipart when a body is set and a url-encoded form otherwise, and parses the JSON into
 * T, falling back to the plain ApiResult shape. Failures become an ApiResult with ok=false and a
 * network_error code rather than exceptions. asyncApi runs that work on Pool.NET and hands the
 * result, plus the context's get(), to a callback.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.network.ApiClient
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * One API call: a path on the API host (or a preset url), its params, and a file body for
 * uploads. Requests are POST unless they ask for GET.
 */
class ApiRequest(
    val method: Method,
    val path: String,
    val params: Map<String, String>?,
    val url: String?,
    val body: RequestBody?,
    val host: Host,
    val isAnonymous: Boolean
) : AnkoLogger {

    /**
     * A getter, so ApiClient.instance is read on every access rather than fixed when the request
     * is built.
     */
    val requestClient: OkHttpClient
        get() = ApiClient.instance.httpClient

    class Builder(var path: String = "") {
        var method = Method.POST
        var params: Map<String, String>? = null
        var url: String? = null
        var body: RequestBody? = null
        var host = Host.API
        var isAnonymous = false

        @JvmName("withParams")
        fun setParams(params: Map<String, String>?): Builder = apply { this.params = params }

        /**
         * Builds a new map each call, starting from empty when params is null; a repeated key
         * keeps the last value, e.g. param("a","1").param("a","2") gives {a=2}.
         */
        fun param(key: String, value: String): Builder = apply { params = (params ?: emptyMap()) + (key to value) }

        fun urlParameter(key: String, value: String): Builder = param(key, value)

        /**
         * Uses whatever the builder fields hold at this moment; changes made afterwards don't
         * reach the built request.
         */
        fun build() = ApiRequest(method, path, params, url, body, host, isAnonymous)
    }

    companion object {
        var commonParams: MutableMap<String, String>? = null

        fun builder(path: String) = Builder(path)

        fun newBuilder(path: String) = Builder(path)

        /**
         * Uses the builder defaults: POST, Host.API, not anonymous, no params or body.
         */
        fun api(path: String) = Builder(path).build()
    }
}

// Runs the request on the network pool and hands a non-null result to the callback.
internal suspend inline fun <reified T : ApiResult, C : Any> PoolContext<C>.asyncApi(
    request: ApiRequest,
    callback: (ApiResult, C?) -> Unit
) {
    // A null result means the context was not alive, so the callback is skipped; exceptions thrown
    // inside the callback are printed and swallowed.
    val result = withContext(Pool.NET) { executeApiRequest<T>(request) }
    if (result != null) {
        try {
            callback(result, this@asyncApi.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

internal suspend inline fun <reified T : ApiResult> PoolContext<*>.executeApiRequest(
    request: ApiRequest,
    parse: (String) -> ApiResult = { string ->
        // Falls back to the plain ApiResult shape when the body doesn't fit T.
        try {
            // A body that parses to null also fails the !! and takes the fallback; if the fallback
            // throws too, the outer catch turns it into an error_request result.
            ApiResult.jsonParser.adapter(T::class.java).fromJson(string)!!
        } catch (e: Exception) {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string)!!
        }
    }
): ApiResult? {
    // Checked before any network work so a dead context costs no call.
    if (!alive) return null
    return if (request.method == Method.GET) {
        try {
            val newRequest = Request.Builder().url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(newRequest))
            request.debug("get request finish, $newRequest -> $response")
            if (response.isSuccessful) {
                val string = response.body?.string()
                // A successful response with no body fails the !! and ends up as an error_request
                // result.
                parse(string!!)
            } else {
                // Closed here because only the success branch reads, and so releases, the body.
                response.close()
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                }
            }
        } catch (ex: Throwable) {
            request.error("get request error", ex)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
            }
        }
    } else {
        try {
            val formBody: RequestBody =
                if (request.body != null) {
                    val builder = MultipartBody.Builder()
                    builder.setType(MultipartBody.FORM)
                    // The upload goes first as part "file" with filename "file"; params follow as
                    // plain form fields in the same multipart body.
                    builder.addFormDataPart("file", "file", request.body)
                    request.params?.forEach {
                        builder.addFormDataPart(it.key, it.value)
                    }
                    builder.build()
                } else {
                    FormBody.Builder().apply {
                        request.params?.forEach {
                            add(it.key, it.value)
                        }
                    }.build()
                }
            val newRequest = Request.Builder().post(formBody).url(buildUrl(request)).build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(newRequest))
            request.debug("post request finish, $newRequest -> $response")
            if (response.isSuccessful) {
                val string = response.body?.string()
                parse(string!!)
            } else {
                response.close()
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server))
                }
            }
        } catch (ex: Throwable) {
            request.error("post request error", ex)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
            }
        }
    }.run {
        // Checked again after the call, so a context that died while the request ran gets null and
        // not a stale result.
        if (this@executeApiRequest.alive) this else null
    }
}
