package com.velbelix.masterclass.api

class ApiRequestCallback(
  private val context: PoolContext,
  private val callback: (ApiResult?, PoolContext?) -> Unit,
  var request: ApiRequest
) {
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
