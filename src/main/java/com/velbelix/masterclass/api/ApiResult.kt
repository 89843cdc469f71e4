package com.velbelix.masterclass.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velbelix.masterclass.account.AccountInfo

/**
 * Every answer of the API: ok, or an error whose desc is shown to the user. Typed answers extend
 * it with their payload.
 */
open class ApiResult {
    var ok: Boolean = false
    var error: ErrorInfo? = null

    companion object {
        val jsonParser: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
}

data class ErrorInfo(val code: String? = null, val desc: String? = null)

enum class Method { GET, POST }

class CheckUpgradeResponse : ApiResult() {
    var downloadUrl: String = ""
    var versionName: String? = null
    var description: String? = null
}

class AccountResponse : ApiResult() {
    var data: AccountInfo? = null
}

/**
 * An answer whose payload is under `data`, read as the type the caller asked for.
 */
class DataResponse<T>(val data: T? = null) : ApiResult()

class NoteVideoResponse(val status: String = "", val url: String = "") : ApiResult()

class AddArticleResponse(val article: AddedArticle = AddedArticle()) : ApiResult() {
    class AddedArticle(val articleId: String? = null)
}
