/*
 * Holds a list of events, a next-page URL and a position in memory and mirrors them into a
 * SharedPreferences file named by key, with the events stored as one Gson JSON string. load()
 * restores that state and must run first, because hasCache and toCards read only the in-memory
 * list. append, clear, clearByType and a successful updateStatus rewrite all three values through
 * flush, while updatePosition writes only the position. Writes use apply, so they reach disk
 * asynchronously.
 */
package com.velbelix.masterclass.card.event

import android.content.Context
import android.content.SharedPreferences
import com.velbelix.masterclass.model.Event
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import kotlin.math.abs

class EventsCache(val context: Context, val key: String): AnkoLogger {

    companion object {
        private const val KEY_CARDS = "cards"

        private const val KEY_URL = "url"

        private const val KEY_POSITION = "position"
    }

    /**
     * Fetched from the context on every access rather than held in a field.
     */
    private val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(key, Context.MODE_PRIVATE)

    private val cards = mutableListOf<Event>()

    var nextUrl: String? = null

    var position = 0

    private fun flush() {
        sharedPreferences
            .edit()
            .putString(KEY_CARDS, Gson().toJson(cards.toList()))
            .putString(KEY_URL, nextUrl)
            .putInt(KEY_POSITION, position)
            .apply()
    }

    private fun flushPosition() {
        sharedPreferences
            .edit()
            .putInt(KEY_POSITION, position)
            .apply()
    }

    /**
     * Only "read" and "mark" change anything; any other stateType leaves events untouched. Only
     * section cards whose first nested event is an article are searched, and the method returns
     * after the first such card that changed, so the same docId in a later section card stays as
     * it was.
     */
    fun updateStatus(docId: Long, stateType: String = "isRead", state: Boolean) {
        cards.forEach { card ->
            if (card.type == "section" && card.section?.events?.firstOrNull()?.type == "article") {
                var updated = false

                card.section?.events?.forEach { event ->
                    if (event.docId == docId) {
                        when (stateType) {
                            "read" -> {
                                if (event.isRead != state) {
                                    event.isRead = state

                                    updated = true
                                }
                            }
                            "mark" -> {
                                if (event.isMarked != state) {
                                    // The counter follows the new state, for example 3 becomes 4
                                    // when marking and 2 when unmarking; abs keeps the result
                                    // non-negative.
                                    event.markCount = abs(event.markCount + if (state) 1 else -1)

                                    event.isMarked = state

                                    updated = true
                                }
                            }
                        }
                    }
                }

                if (updated) {
                    this.flush()

                    return
                }
            }
        }
    }

    fun append(cards: List<Event>?, nextUrl: String?) {
        // A null or empty batch returns early, leaving nextUrl unchanged.
        if (cards.isNullOrEmpty()) {
            return
        }

        info { "save cache more ${cards.size} cards, and next $nextUrl" }

        this.cards.addAll(cards)

        this.nextUrl = nextUrl

        this.flush()
    }

    fun clear() {
        info { "clear cache" }

        this.cards.clear()

        this.nextUrl = null

        this.position = 0

        this.flush()
    }

    fun clearByType(type: String) {
        info { "clear cache by type" }

        // Only events whose type equals the argument are kept; all others are dropped before the
        // flush.
        val cards = mutableListOf<Event>()

        this.cards.forEach {
            if(it.type == type) {
                cards.add(it)
            }
        }

        this.cards.clear()

        this.cards.addAll(cards)

        this.flush()
    }

    val hasCache: Boolean
        get() = cards.isNotEmpty()

    fun load() {
        try {
            val sp = sharedPreferences

            val json = sp.getString(KEY_CARDS, null)

            if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<List<Event>>() {}.type

                val cacheCards: List<Event> = Gson().fromJson(json, type)

                this.cards.clear()

                this.cards.addAll(cacheCards)
            }

            this.nextUrl = sp.getString(KEY_URL, null)

            this.position = sp.getInt(KEY_POSITION, 0)
        } catch (e: Exception) {
            // After a read or parse failure the in-memory list keeps its previous contents, and
            // nextUrl and position are not restored.
            error { "parse error ${e.message}" }
        }
    }

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    fun toCards() = cards.toList()

    fun updatePosition(position: Int) {
        // Skips the disk write when the position has not changed.
        if (this.position == position) {
            return
        }

        info { "save position $position" }

        this.position = position

        this.flushPosition()
    }
}
