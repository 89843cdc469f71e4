/*
 * Shared helpers for the tests that run against StandInServer. StandInTest starts the server once
 * per test class and stores its base URL in the system property named by ApiClient.STAND_IN.
 * signIn posts a WeChat code to the auth path at that base URL and hands the parsed account data
 * to AccountManager, so it needs startServer to have run first. waitFor pumps the Robolectric main
 * looper between short sleeps until a condition holds.
 */
package com.velbelix.masterclass

import android.os.Looper
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.network.ApiClient
import okhttp3.FormBody
import okhttp3.Request
import com.velbelix.masterclass.stub.server.StandInServer
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * Signs the app in as the stand-in's WeChat user of [code] ("member" is a paying member).
 */
fun signIn(code: String) {
    val request = Request.Builder().url(System.getProperty(ApiClient.STAND_IN) + "/v1/account.authByWx")
        .post(FormBody.Builder().add("code", code).build()).build()
    val json = ApiClient.instance.httpClient.newCall(request).execute().body!!.string()
    AccountManager.instance.update(ApiResult.jsonParser.adapter(AccountResponse::class.java).fromJson(json)!!.data)
}

/**
 * Runs the main looper until [done], for at most 5 s, while requests run on their threads.
 */
fun waitFor(done: () -> Boolean) {
    // 50 rounds of 100 ms give the 5 s cap. If done() never returns true, the loop simply ends
    // without failing, so callers must assert afterwards.
    repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
    }
}

/**
 * Base of the tests that talk to the stand-in server: it starts once, and the app sends every
 * request there.
 */
abstract class StandInTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty(ApiClient.STAND_IN, StandInServer.start())
        }
    }
}
