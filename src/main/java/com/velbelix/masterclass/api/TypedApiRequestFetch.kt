/*
 * Performs the HTTP side of typed API requests. fetchApiResult picks GET or POST, and each path
 * builds an OkHttp request from the ApiRequest's URL, params and body. Each runs that request
 * through the request's own client, wrapped by Firebase Performance, and parses the body into T.
 * Every failure ends as an ApiResult with ok false and code network_error: a non-2xx status, a
 * thrown exception, or a body that parses neither way. That is why the return type is Any, either
 * a T or an ApiResult. The functions are @PublishedApi internal so public inline callers with
 * reified T can inline them.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * The returned value is either a parsed T or a failure ApiResult, and callers narrow it with
 * resultAs.
 */
@PublishedApi
internal suspend inline fun <reified T : Any> fetchApiResult(request: ApiRequest): Any {
    // GET is the only method sent as a query; every other method goes out as a POST form.
    return if (request.method == Method.GET) {
        getApiResult<T>(request)
    } else {
        postApiResult<T>(request)
    }
}

/**
 * Failures come back as values with ok = false, so callers never have to catch an exception.
 */
@PublishedApi
internal fun requestResultError(code: String, message: String): ApiResult {
    val apiResult = ApiResult()
    apiResult.ok = false
    apiResult.error = ErrorInfo(code, message)
    return apiResult
}

/**
 * The result as the requested type: a failure (a plain ApiResult) is read into T too, so a typed
 * caller still gets ok = false and the error; null when T cannot hold it.
 */
@PublishedApi
internal inline fun <reified T : Any> resultAs(result: Any): T? = result as? T ?: try {
    // The failure is written out as a JSON value tree and read back with T's adapter, so any
    // fields T adds keep their defaults. If result is neither T nor ApiResult, the cast throws and
    // the catch returns null.
    val json = ApiResult.jsonParser.adapter(ApiResult::class.java).toJsonValue(result as ApiResult)
    ApiResult.jsonParser.adapter(T::class.java).fromJsonValue(json)
} catch (e: Exception) {
    null
}

// Parses the body as T and falls back to a plain ApiResult when that fails.
@PublishedApi
internal inline fun <reified T : Any> parseApiResult(response: Response): Any {
    // The body can be read only once, so the same text feeds both parse attempts.
    val text = response.body?.string()

    return try {
        // Both !! throw when the body is missing or the JSON is literally null, which sends
        // control to the fallback parse.
        ApiResult.jsonParser.adapter(T::class.java).fromJson(text!!)!!
    } catch (e: Exception) {
        // If the body is not a valid ApiResult either, this throws into the caller's catch, which
        // turns it into a network_error result.
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(text!!)!!
    }
}

@PublishedApi
internal suspend inline fun <reified T : Any> getApiResult(request: ApiRequest): Any {
    try {

        val httpUrl = buildUrl(request)

        // No method is set, so OkHttp sends a GET.
        val httpRequest = Request.Builder().url(httpUrl).build()

        val okHttpClient = request.requestClient
        // This is a blocking call; apiRequest runs it on Pool.NET.
        val response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(httpRequest))

        request.debug(
            "get request finish, $httpRequest -> $response"
        )

        // Any non-2xx status becomes an error result, and its body is not parsed.
        return if (!response.isSuccessful) {
            // The body is never read on this path, so the response is closed here; on success,
            // string() in parseApiResult reads and closes it.
            response.close()
            requestResultError(
                "network_error",
                FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            )
        } else {
            parseApiResult<T>(response)
        }
    } catch (e: Throwable) {
        // Throwable is caught, not only Exception, so any failure during build, call or parse
        // returns an error value instead of escaping the coroutine.
        request.error(
            "get request error",
            e
        )
        // A thrown failure gets the error_request message, while a non-2xx status gets
        // error_unable_connect_server. Both share the network_error code, so only the message
        // tells them apart.
        return requestResultError(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_request)
        )
    }
}

@PublishedApi
internal suspend inline fun <reified T : Any> postApiResult(request: ApiRequest): Any {
    try {
        val requestBuilder = Request.Builder()

        val apiParams = request.params
        val formBody: RequestBody
        val apiPostBody = request.body
        // With a body, the request is multipart: the body is the "file" part and the params are
        // text fields. Without one, the params are URL-encoded. Null params give an empty form.
        formBody = if (apiPostBody != null) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // The body becomes a part named file with filename file, and its content type comes
            // from the RequestBody itself.
            builder.addFormDataPart("file", "file", apiPostBody)
            apiParams?.forEach {
                builder.addFormDataPart(it.key, it.value)
            }
            builder.build()
        } else {
            val builder = FormBody.Builder()
            apiParams?.forEach {
                builder.add(it.key, it.value)
            }
            builder.build()
        }
        // The body is set before the URL; Request.Builder needs only the URL to be set by the time
        // build() is called.
        requestBuilder.post(formBody)

        val httpUrl = buildUrl(request)

        requestBuilder.url(httpUrl)
        val httpRequest = requestBuilder.build()

        val okHttpClient = request.requestClient
        val response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(httpRequest))

        request.debug(
            "post request finish, $httpRequest -> $response"
        )

        return if (!response.isSuccessful) {
            response.close()
            requestResultError(
                "network_error",
                FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
            )
        } else {
            parseApiResult<T>(response)

        }
    } catch (e: Throwable) {
        request.error(
            "post request error",
            e
        )
        return requestResultError(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_request)
        )
    }
}
