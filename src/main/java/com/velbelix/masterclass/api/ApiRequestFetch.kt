package com.velbelix.masterclass.api

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import f0.FormBody
import f0.MultipartBody
import f0.Request
import f0.Response
import s.a.a.a.g1.l.w0

class ApiRequestFetch(
  private val context: PoolContext,
  private val request: ApiRequest
) {
  fun fetch(): ApiResult? {
    // A dead context skips the network call entirely and yields null.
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
      val resp = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(req))
      w0.d0(request, "get request finish, $req -> $resp", null, 2)
      // A non-2xx status becomes an unable-to-connect error rather than a parse attempt.
      return if (resp.isSuccessful) {
        parseBody(resp)
      } else {
        ApiResult().apply {
          ok = false
          error = ErrorInfo(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
          )
        }
      }
    } catch (ex: Throwable) {
      w0.G(request, "get request error", ex)
    }

    // Reached only after an exception, including parse failures, which all map to this generic
    // request error.
    return ApiResult().apply {
      ok = false
      error = ErrorInfo("network_error", FrappuccinoApp.getApp().getString(R.string.error_request))
    }
  }

  private fun postRequest(): ApiResult {
    try {
      // A present body forces multipart: the body becomes part "file" and params follow as plain
      // fields.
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
        // Without a body, params are form-encoded, and null params give an empty form.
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
      w0.d0(request, "post request finish, $req -> $resp", null, 2)
      return if (resp.isSuccessful) {
        parseBody(resp)
      } else {
        ApiResult().apply {
          ok = false
          error = ErrorInfo(
            "network_error",
            FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
          )
        }
      }
    } catch (ex: Throwable) {
      w0.G(request, "post request error", ex)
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
    // A missing body or JSON that parses to null throws here, which the callers turn into the
    // generic request error.
    return adapter.fromJson(jsonStr!!)!!
  }
}
