/*
 * Performs one blocking HTTP call for an ApiRequest and turns it into an ApiResult. execute checks
 * the PoolContext's alive flag before and after the call, and fetch chooses GET or POST from
 * request.method. Both send through the request's own client, wrapped by Firebase Performance
 * monitoring. Successful responses are decoded by parseBody, while HTTP failures and thrown errors
 * become an ApiResult with ok false and a "network_error" code.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class ApiAsyncWork(private val c: PoolContext<*>, private val request: ApiRequest) {
    fun execute(): ApiResult? = when {
        // A dead context gives null before any network call. A context that died during the call
        // also gives null, so the fetched result is discarded.
        !c.alive -> null
        else -> fetch().takeIf { c.alive }
    }

    private fun fetch(): ApiResult = if (request.method == Method.GET) getRequest() else postRequest()

    private fun getRequest(): ApiResult = try {
        val httpRequest = run {
            val rb = Request.Builder()
            rb.url(buildUrl(request))
            rb.build()
        }
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
        request.debug("get request finish, $httpRequest -> $response")

        if (response.isSuccessful) {
            // Reading with string() consumes and closes the body. A missing body passes null on to
            // parseBody.
            val result = response.body?.string()
            parseBody(result)
        } else
            ApiResult().apply {
                // The unread body of a failed response is closed here.
                response.close()
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
    } catch (e: Throwable) {
        // Any Throwable, including parse failures escaping parseBody, is logged and turned into
        // the generic request error.
        request.error("get request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }

    private fun postRequest(): ApiResult = try {
        val requestBody = buildBody()
        val httpRequest = Request.Builder().apply {
            post(requestBody)
            url(buildUrl(request))
        }.build()
        val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
        request.debug("post request finish, $httpRequest -> $response")
        when {
            response.isSuccessful -> {
                val result = response.body?.string()
                parseBody(result)
            }
            else -> ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo(
                    "network_error",
                    FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                )
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
        }
    }

    private fun buildBody(): RequestBody {
        val body = request.body
        return when {
            body != null -> {
                // With a file body the request is multipart: the file goes under part name "file"
                // with filename "file", followed by each param as a text part.
                val rb = MultipartBody.Builder()
                rb.setType(MultipartBody.FORM)
                rb.addFormDataPart("file", "file", body)
                request.params?.forEach { (k, v) ->
                    rb.addFormDataPart(k, v)
                }
                rb.build()
            }
            else -> {
                // Without a file, params are form-encoded, and null params give an empty form.
                val fb = FormBody.Builder()
                request.params?.forEach { (k, v) ->
                    fb.add(k, v)
                }
                fb.build()
            }
        }
    }

    // Falls back to parsing the body as ApiResult when the first parse fails
    private fun parseBody(body: String?): ApiResult = try {
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
    } catch (e: Exception) {
        // If this attempt also throws, the exception reaches the catch in getRequest or
        // postRequest, which returns the error_request result.
        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!)!!
    }
}
