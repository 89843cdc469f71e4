/*
 * Sends one article-adding API request on the network pool, then hands the outcome to the web
 * activity. The class holds the pool context, the request and the activity. perform builds a GET
 * or POST OkHttp call and parses the body first as AddArticleResponse, then as a plain ApiResult.
 * A non-2xx status or any thrown error becomes an ApiResult with ok false. The result is dropped
 * if the pool context is no longer alive before or after the call; a successful AddArticleResponse
 * with a non-empty article id opens ArticleActivity, and any other result calls
 * onAddArticleFailed.
 */
package com.velbelix.masterclass.page.web

import android.content.Context
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.AddArticleResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.page.article.ArticleActivity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import com.velbelix.masterclass.util.prepareFinish

class WebActivityAsyncApiBlock(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: WebActivity
) {

    /**
     * Must be called from a coroutine: the blocking network work runs on Pool.NET inside
     * withContext, and the activity callbacks after it run on the dispatcher that called perform.
     */
    suspend fun perform() {
        val result = withContext(Pool.NET) {
            // If the context is already dead, no request is sent and the result is null, so no
            // callback runs.
            if (poolContext.alive) {
                // The GET branch builds the request from buildUrl alone; request.body is not read
                // here.
                val requestResult: ApiResult = if (request.method == Method.GET) {
                    try {
                        val httpRequest: Request =
                            Request.Builder()
                                .url(buildUrl(request))
                                .build()
                        val call: Call =
                            request.requestClient.newCall(
                                httpRequest
                            )
                        // execute blocks until the response arrives, which is why it runs on the
                        // network pool; I/O failures throw and are handled by the outer catch.
                        val response: Response =
                            FirebasePerfOkHttpClient.execute(
                                call
                            )
                        request.debug(
                            "get request finish, " + httpRequest + " -> " + response
                        )
                        if (response.isSuccessful) {
                            // If the body is null, strBody is null and both fromJson attempts
                            // throw on the !!, so control reaches the outer catch and yields the
                            // error_request result.
                            val strBody: String? = response.body?.string()
                            try {
                                // The richer type is tried first; a parse exception or a null from
                                // fromJson falls through to the generic ApiResult adapter.
                                // Whichever succeeds fixes the runtime type that the `is
                                // AddArticleResponse` check tests later.
                                ApiResult.jsonParser.adapter(AddArticleResponse::class.java)
                                    .fromJson(strBody!!)!!
                            } catch (err: Exception) {
                                ApiResult.jsonParser.adapter(ApiResult::class.java)
                                    .fromJson(strBody!!)!!
                            }
                        } else {
                            // The body is not read on this path, so the response is closed
                            // explicitly.
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo(
                                    "network_error",
                                    FrappuccinoApp.getApp()
                                        .getString(R.string.error_unable_connect_server)
                                )
                            }
                        }
                    } catch (err: Throwable) {
                        // Every Throwable lands here, including a failure of both parsers. It is
                        // logged and mapped to error_request, unlike the
                        // error_unable_connect_server message used for a non-2xx status.
                        request.error(
                            "get request error",
                            err
                        )
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo(
                                "network_error",
                                FrappuccinoApp.getApp().getString(R.string.error_request)
                            )
                        }
                    }
                } else {
                    try {
                        val body: RequestBody
                        val requestBody: RequestBody? = request.body
                        // With a body, the request becomes a multipart form: the body as a part
                        // named "file" with filename "file", then each param as a text field.
                        // Without a body, the params become a URL-encoded form; null params give
                        // an empty form.
                        body = if (requestBody != null) {
                            val builder: MultipartBody.Builder =
                                MultipartBody.Builder()
                            builder
                                .setType(MultipartBody.FORM)
                                .addFormDataPart(
                                    "file",
                                    "file",
                                    requestBody
                                )
                            for ((key, value) in request.params.orEmpty()) {
                                builder.addFormDataPart(key, value)
                            }
                            builder.build()
                        } else {
                            val formBuilder: FormBody.Builder =
                                FormBody.Builder()
                            for ((key, value) in request.params.orEmpty()) {
                                formBuilder.add(key, value)
                            }
                            formBuilder.build()
                        }
                        // The POST goes to the same buildUrl address as a GET would, with the form
                        // as its body.
                        val httpRequest: Request =
                            Request.Builder()
                                .post(body)
                                .url(buildUrl(request))
                                .build()
                        val call: Call =
                            request.requestClient.newCall(
                                httpRequest
                            )
                        val response: Response =
                            FirebasePerfOkHttpClient.execute(
                                call
                            )
                        request.debug(
                            "post request finish, " + httpRequest + " -> " + response
                        )
                        // Status handling and the two-step parsing repeat the GET branch exactly.
                        if (response.isSuccessful) {
                            val strBody: String? = response.body?.string()
                            try {
                                ApiResult.jsonParser.adapter(AddArticleResponse::class.java)
                                    .fromJson(strBody!!)!!
                            } catch (err: Exception) {
                                ApiResult.jsonParser.adapter(ApiResult::class.java)
                                    .fromJson(strBody!!)!!
                            }
                        } else {
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo(
                                    "network_error",
                                    FrappuccinoApp.getApp()
                                        .getString(R.string.error_unable_connect_server)
                                )
                            }
                        }
                    } catch (err: Throwable) {
                        request.error(
                            "post request error",
                            err
                        )
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo(
                                "network_error",
                                FrappuccinoApp.getApp().getString(R.string.error_request)
                            )
                        }
                    }
                }
                // Only deliver the result while the pool context is still alive.
                if (poolContext.alive) requestResult else null
            } else {
                null
            }
        }

        // A null result means the context was dead before or after the call, so the activity is
        // not touched.
        if (null != result) {
            try {
                // If this cast fails, the exception is caught below before onRequestFinished runs,
                // so the activity gets no callback at all.
                val newContext: Context = poolContext.get() as Context
                activity.onRequestFinished()
                // Both conditions are needed. For example, an AddArticleResponse parsed with ok
                // false, or an ok ApiResult that fell back to the generic adapter, goes to
                // onAddArticleFailed.
                when (result.ok && result is AddArticleResponse) {
                    true -> {
                        var articleId = (result as AddArticleResponse).article.articleId
                        // toLong throws on a non-numeric id such as "abc". That exception is
                        // caught below after onRequestFinished has already run, so neither
                        // navigation nor onAddArticleFailed happens.
                        if (!articleId.isNullOrEmpty()) {
                            activity.startActivity(ArticleActivity.createIntent(activity, articleId.toLong()))
                            // The article screen is started before this activity is prepared and
                            // finished, so the user lands on the new article.
                            prepareFinish(activity)
                            activity.finish()
                        } else {
                            activity.onAddArticleFailed()
                        }
                    }
                    else -> {
                        activity.onAddArticleFailed()
                    }
                }
            } catch (err: Exception) {
                // Exceptions from the callback steps are only printed and are not reported to the
                // activity.
                err.printStackTrace()
            }
        }

    }
}
