/*
 * Toggles an event's read or mark flag when a card in the list is acted on, using the same steps
 * for both. The event is looked up by adapter position, its stored boolean is read and inverted,
 * and the new value is written back to the matching state store. A coroutine then writes the new
 * value into the events cache on the IO pool, and the row is redrawn with notifyItemChanged. The
 * mark path also passes the event's list id as a payload.
 */
package com.velbelix.masterclass.card.event

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.model.Event
import doc.action.state.store.ListIdPayload
import doc.action.state.store.MarkStateStore
import doc.action.state.store.ReadStateStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MarkableCardAction(private val recyclerView: RecyclerView, val context: Context) : MarkableCardTouchHandle {

    override fun onItemRead(position: Int): Boolean {
        // The cast throws if the adapter is not an EventsPageAdapter; a null currentList skips the
        // whole block.
        val list = (recyclerView.adapter as EventsPageAdapter).currentList
        list?.get(position)?.apply {
            val event = this as Event
            // An event without a docId leaves the apply block at once, so no state changes and the
            // row is not redrawn.
            val id = event.docId?: return@apply
            val cur = ReadStateStore.instance.get(id)
            // For example, an unread (false) event becomes true, and a second call turns it back
            // to false.
            val newVal = cur.not()
            ReadStateStore.instance.set(id, newVal, Caller(context), null)
            val poolContext = PoolContext(context)
            GlobalScope.launch(Pool.UI) {
                // Cache update runs on the IO pool and only while the context is still alive
                val result = withContext(Pool.IO) {
                    if (poolContext.alive) {
                        EventsCacheManager.updateTimelineStatus(context, id, "read", newVal)
                        // Liveness is checked again after the write, so a null result means the
                        // context died during the cache update and the UI step is skipped.
                        if (poolContext.alive) Unit else null
                    } else null
                }
                if (result != null) {
                    try {
                        poolContext.get()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
            (recyclerView.adapter as EventsPageAdapter).notifyItemChanged(position)
        }
        // Returns true on every path, even when nothing was toggled.
        return true
    }

    override fun onItemMark(position: Int): Boolean {
        val list = (recyclerView.adapter as EventsPageAdapter).currentList
        list?.get(position)?.apply {
            val event = this as Event
            val id = event.docId?: return@apply
            // listId can be null here, and the payload is still built with it.
            val listId = event.contextListInfo?.listId
            val cur = MarkStateStore.instance.get(id)
            val newVal = cur.not()
            val payload = ListIdPayload(listId)
            MarkStateStore.instance.set(id, newVal, Caller(context), payload)
            val poolContext = PoolContext(context)
            GlobalScope.launch(Pool.UI) {
                // Cache update runs on the IO pool and only while the context is still alive
                val result = withContext(Pool.IO) {
                    if (poolContext.alive) {
                        EventsCacheManager.updateTimelineStatus(context, id, "mark", newVal)
                        if (poolContext.alive) Unit else null
                    } else null
                }
                if (result != null) {
                    try {
                        poolContext.get()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
            (recyclerView.adapter as EventsPageAdapter).notifyItemChanged(position)
        }
        return true
    }
}
