/*
 * Caches whether articles are marked, as the server confirmed it, and sends mark and follow
 * requests. setMark wraps the caller so the cache is updated before the caller hears the result.
 * The cache lives in memory in one shared instance and starts empty in each process.
 */
package com.velbelix.masterclass.store

import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send

/**
 * What the user marked and followed, as the server last confirmed it in this run, and the calls
 * that change it.
 */
class ReadStateStoreHolder {

    /**
     * Holds only articles marked or unmarked through setMark; every other id reads as unmarked.
     */
    private val marked = mutableMapOf<Long, Boolean>()

    fun isMarked(docId: Long): Boolean = marked[docId] ?: false

    /**
     * Marks the article (or takes the mark back); the caller hears the server's answer.
     */
    fun setMark(docId: Long, mark: Boolean, caller: Caller) {
        val request = ApiRequest.Builder("/v2/pool.article.mark")
            .param("doc_id", docId.toString())
            .param("mark", if (mark) "1" else "0")
            .build()
        // Only a successful answer changes the cache, so a failed request keeps the old state.
        Caller(caller.context) { result ->
            if (result.ok) marked[docId] = mark
            caller.callback?.invoke(result)
        }.send<ApiResult>(request)
    }

    /**
     * Follows the user (or stops following); the caller hears the server's answer.
     */
    fun setFollow(uid: Long, follow: Boolean, caller: Caller, payload: Any?) {
        val request = ApiRequest.Builder("/v2/user.follow")
            .param("uid", uid.toString())
            .param("follow", if (follow) "1" else "0")
            .build()
        // The answer goes straight to the given caller; the follow state is not cached here.
        caller.send<ApiResult>(request)
    }

    companion object {
        /**
         * One shared store for the whole app.
         */
        val instance = ReadStateStoreHolder()
    }
}
