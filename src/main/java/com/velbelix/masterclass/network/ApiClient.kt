/*
 * Holds the app's single OkHttpClient, whose interceptor can redirect every request, and asks the
 * server for the splash through a Caller. The shared instance sits in the companion as lateinit,
 * so reading it before something assigns it throws.
 */
package com.velbelix.masterclass.network

import android.content.Context
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.jetbrains.anko.AnkoLogger

/**
 * The app's one HTTP client. When the system property [STAND_IN] names a server (the stand-in
 * API server of a run on this machine), every request goes there with its path and query kept.
 */
class ApiClient(val context: Context) : AnkoLogger {

    val httpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val target = System.getProperty(STAND_IN)?.toHttpUrlOrNull()
        val request = chain.request()
        chain.proceed(
            if (target == null) request
            else request.newBuilder().url(
                request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            ).build()
        )
    }.build()

    /**
     * Asks for the splash shown to new users; the caller gets a [SplashResponse].
     */
    fun send(caller: Caller) {
        caller.send<SplashResponse>(ApiRequest.api("/v2/app.splash"))
    }

    class Splash {
        var image: String? = null
        var video: String? = null
        var title: String? = null
        var duration: Int = 0
    }

    class SplashResponse : ApiResult() {
        var data: Splash? = null
    }

    companion object {
        const val STAND_IN = "masterclass.standin"

        lateinit var instance: ApiClient
    }
}
