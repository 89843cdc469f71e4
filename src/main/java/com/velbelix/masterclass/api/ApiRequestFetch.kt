/*
 * Performs one blocking HTTP call for an ApiRequest through the request's own OkHttp client,
 * routed through Firebase Performance's wrapper, and turns the reply into an ApiResult. fetch
 * checks the PoolContext before and after the call, so a context that is dead at either point
 * yields null. GET sends only the built URL, while POST also sends a form body built from the
 * request. An unsuccessful status or any thrown error becomes an ok=false result carrying a
 * "network_error" ErrorInfo instead of propagating.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class ApiRequestFetch(
  private val context: PoolContext<*>,
  private val request: ApiRequest
) {
  fun fetch(): ApiResult? {
    // When the context is already dead, no request is sent at all.
    val r = if (context.alive) {
      if (request.method == Method.GET) {
        getRequest()
      } else {
        postRequest()
      }
    } else {
      null
    }
    // The context may have died while the request was running
    return if (context.alive) r else null
  }

  private fun getRequest(): ApiResult {
    try {
      val url = buildUrl(request)
      val req = Request.Builder()
        .url(url)
        .build()
      // execute blocks the calling thread until the response arrives.
      val resp = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
      request.debug("get request finish, $req -> $resp")
      return if (resp.isSuccessful) {
        parseBody(resp)
      } else {
        resp.close()
        ApiResult().apply {
          ok = false
          error = ErrorInfo(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
          )
        }
      }
    } catch (ex: Throwable) {
      request.error("get request error", ex)
    }

    // Reached only after a caught Throwable, so a network failure, a null body or unparseable JSON
    // in parseBody ends up as this generic error result.
    return ApiResult().apply {
      ok = false
      error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
    }
  }

  private fun postRequest(): ApiResult {
    try {
      // With a body, the file goes first as a part named "file" with filename "file", then each
      // param as a plain form part; without one, params are URL-encoded, and null params give an
      // empty form.
      val body = if (request.body != null) {
        MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .apply {
            addFormDataPart("file", "file", request.body)
            request.params?.forEach { (k, v) ->
              addFormDataPart(k, v)
            }
          }
          .build()
      } else {
        val bodyBuilder = FormBody.Builder()
        request.params?.forEach { (k, v) ->
          bodyBuilder.add(k, v)
        }
        bodyBuilder.build()
      }

      val url = buildUrl(request)
      val req = Request.Builder()
        .url(url)
        .post(body)
        .build()
      val resp = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
      request.debug("post request finish, $req -> $resp")
      return if (resp.isSuccessful) {
        parseBody(resp)
      } else {
        resp.close()
        ApiResult().apply {
          ok = false
          error = ErrorInfo(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
          )
        }
      }
    } catch (ex: Throwable) {
      request.error("post request error", ex)
    }

    return ApiResult().apply {
      ok = false
      error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
    }
  }

  private fun parseBody(resp: Response): ApiResult {
    if (!resp.isSuccessful) {
      return ApiResult().apply {
        ok = false
        error = ErrorInfo("request_error", FrappuccinoApp.getApp().getString(R.string.error_network))
      }
    }
    val jsonStr = resp.body?.string()
    val adapter = ApiResult.jsonParser.adapter(ApiResult::class.java)
    // A missing body, or JSON that decodes to null, throws here; the callers' catch blocks turn
    // that into an error result.
    return adapter.fromJson(jsonStr!!)!!
  }
}
