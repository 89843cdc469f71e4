package com.velbelix.masterclass.api

import kotlinx.coroutines.withContext

/**
 * Runs the request on [Pool.NET] and passes a non-null result on to the callback.
 */
class ApiRequestCallback(
  val context: PoolContext<*>,
  private val callback: (ApiResult?, Any?) -> Unit,
  var request: ApiRequest
) {
  suspend operator fun invoke() {
    // The blocking request runs on Pool.NET; a null result means the context was no longer
    // alive, so the callback is skipped.
    val result = withContext(Pool.NET) { ApiRequestExecutor(this@ApiRequestCallback)() }
    invoke(result)
  }

  operator fun invoke(result: ApiResult?) {
    // Null results are dropped; exceptions thrown by the callback stop here.
    if (result != null) {
      try {
        callback(result, context.get())
      } catch (ex: java.lang.Exception) {
        ex.printStackTrace()
      }
    }
  }
}
