// Stand-in for Firebase Performance's OkHttp wrapper (not served by any registry): it executes the
// call as is, without a performance trace.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun execute(call: Call): Response = call.execute()
}
