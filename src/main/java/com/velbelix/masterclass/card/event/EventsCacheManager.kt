/*
 * Holds three named SharedPreferences event caches and applies operations across all of them.
 * cleanAllCache empties each named file. updateTimelineStatus opens an EventsCache for each name,
 * calls load, then passes it a document id, a state key such as read or mark, and a flag.
 */
package com.velbelix.masterclass.card.event

import android.content.Context

object EventsCacheManager {

    const val EVENT_CACHE_KEY_EXPLORE = "explore"
    const val EVENT_CACHE_KEY_PRO_TIMELINE = "pro_timeline"
    const val EVENT_CACHE_KEY_OVERVIEW = "overview"

    const val STATE_KEY_READ = "read"
    const val STATE_KEY_MARK = "mark"

    private val allCacheKey = listOf(
        EVENT_CACHE_KEY_EXPLORE,
        EVENT_CACHE_KEY_PRO_TIMELINE,
        EVENT_CACHE_KEY_OVERVIEW
    )

    private val articleEventCacheKeys = listOf(
        EVENT_CACHE_KEY_EXPLORE,
        EVENT_CACHE_KEY_PRO_TIMELINE,
        EVENT_CACHE_KEY_OVERVIEW
    )

    fun cleanAllCache(context: Context) {
        allCacheKey.forEach {
            // apply writes the cleared file asynchronously, so the caller does not block on disk.
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    fun updateTimelineStatus(context: Context, docId: Long, stateKey: String, state: Boolean) {
        articleEventCacheKeys.forEach {
            EventsCache(context, it).run {
                load()
                updateStatus(docId, stateKey, state)
            }
        }
    }
}
