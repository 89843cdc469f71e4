/*
 * Defines the models that Moshi parses every API answer into. All share ok and error from
 * ApiResult. ok defaults to false, so a body without ok reads as a failure. One shared Moshi
 * instance with KotlinJsonAdapterFactory reads them by reflection and uses constructor defaults
 * for missing fields.
 */
package com.velbelix.masterclass.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note

/**
 * Every answer of the API: ok, or an error whose desc is shown to the user. Typed answers extend
 * it with their payload.
 */
open class ApiResult {
    var ok: Boolean = false
    var error: ErrorInfo? = null

    companion object {
        /**
         * Shared by all parsing code; Moshi caches adapters, so one instance avoids rebuilding
         * them.
         */
        val jsonParser: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
}

data class ErrorInfo(val code: String? = null, val desc: String? = null)

enum class Method { GET, POST }

class CheckUpgradeResponse : ApiResult() {
    /**
     * Defaults to an empty string rather than null, so a missing URL reads as blank.
     */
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

/**
 * A page of events; next is the absolute URL of the next page, null on the last one.
 */
class EventsResponse(
    val events: List<Event>? = null,
    val hasMore: Boolean = false,
    val hasPrev: Boolean = false,
    val next: String? = null
) : ApiResult()

/**
 * A page of notes, paged as [EventsResponse].
 */
class NotesResponse(
    val notes: List<Note>? = null,
    val hasMore: Boolean = false,
    val hasPrev: Boolean = false,
    val next: String? = null
) : ApiResult()
