/*
 * Supplies the audio article page with a fixed list of cards built locally rather than fetched: a
 * header, an optional intro, one card per note and a footer. The Factory holds the note list and
 * the last built events as shared mutable state. Every note callback that changes notes ends in
 * refresh, and each create call rebuilds the events and wraps them in a new AudioCardSource.
 * loadInitial then delivers that whole list as a single page. Selection lookups read the events
 * from the most recent build, so their positions match the cards currently shown.
 */
package com.velbelix.masterclass.page.article.audio

import android.content.Context
import androidx.paging.DataSource
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.card.CardDataSource
import com.velbelix.masterclass.card.Loading
import com.velbelix.masterclass.model.Article
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.base.note.NoteHost
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

class AudioCardSource(private val events: List<Event>) : CardDataSource<Event>() {

    class Factory(private val articleEvent: Event) : CardDataSource.Factory<Event>(), NoteHost, AnkoLogger {

        /**
         * Throws if the wrapped event carries no article; buildEvents reads it on every build.
         */
        val article: Article get() = articleEvent.article!!

        var notes = mutableListOf<Note>()
        /**
         * Replaced on every buildEvents call, so card positions found by the selection methods
         * index into the latest build.
         */
        var events = mutableListOf<Event>()
        var selectedNote: Note? = null

        override fun isSelectedNote(noteId: Long): Boolean {
            return selectedNote?.id == noteId
        }

        /**
         * Matches by note id against the last built cards, giving -1 when nothing is selected or
         * the selected note has no card.
         */
        fun findSelectedNotePosition(): Int {
            if (selectedNote == null) {
                return -1
            }
            events.forEachIndexed { i, event ->
                if (event.type == "note") {
                    if (event.note!!.id == selectedNote!!.id) {
                        return i
                    }
                }
            }
            return -1
        }

        override fun create(): DataSource<String, Event> {
            info { "create new paged list" }
            // The new source is posted so observers of sourceLiveData can reach it.
            return AudioCardSource(buildEvents()).also { sourceLiveData.postValue(it) }
        }

        /**
         * Relies on notes being sorted by start and returns the last note starting at or before
         * the timestamp. With starts 10, 20 and 30, timestamp 25 gives the note at 20, and
         * timestamp 5 gives null.
         */
        fun findNoteByTimestamp(timestamp: Long): Note? {
            var result: Note? = null
            for (it in notes) {
                if (it.start <= timestamp) {
                    result = it
                } else {
                    break
                }
            }
            return result
        }

        override fun groupForNotes(): String? = "start"

        override fun onNoteAdded(note: Note) {
            refresh()
        }

        override fun onNoteUpdated(note: Note) {
            // Matched by start, not id: a note with an equal start replaces the existing one.
            // Otherwise it is inserted at the insertion point, keeping start order; with starts 10
            // and 30, a note at 20 gives i = -2 and goes to index 1.
            val i = notes.binarySearch { it.start - note.start }
            if (i >= 0) {
                notes[i] = note
            } else {
                notes.add(-i - 1, note)
            }
            refresh()
        }

        override fun onNoteRemoved(note: Note) {
            val i = notes.indexOfFirst { it.id  == note.id  }
            if (i >= 0) {
                val similarNotes = notes[i].similarNotes
                // The first similar note becomes the master and takes over the rest of the similar list.
                val newMaster = notes[i].similarNotes.firstOrNull()
                if (newMaster == null) {
                    notes.removeAt(i)
                } else {
                    newMaster.similarNotes = similarNotes.drop(1)
                    notes[i] = newMaster
                }
                refresh()
            } else {
                // The removed note was only a similar note, so it leaves its master's similar list
                // and the cards are rebuilt.
                val masterNoteIndex = notes.indexOfFirst { masterNote ->
                    masterNote.similarNotes.any { it.id == note.id }
                }
                if (masterNoteIndex >= 0) {
                    notes[masterNoteIndex].similarNotes = notes[masterNoteIndex].similarNotes.filter { it.id != note.id }
                    refresh()
                }
            }
        }

        /**
         * Order is taken as given, yet the binary searches and findNoteByTimestamp depend on it
         * being by start.
         */
        override fun onNotesLoaded(notes: List<Note>) {
            this.notes.clear()
            this.notes.addAll(notes)
            refresh()
        }

        override fun selectNote(noteId: Long, callback: (position: Int, selected: Boolean) -> Unit) {
            // Cleared first, so an id with no card leaves nothing selected while still deselecting
            // the others. The callback fires only for cards whose state changes.
            selectedNote = null
            events.forEachIndexed { i, event ->
                if (event.type == "note") {
                    if (event.note!!.id == noteId) {
                        selectedNote = event.note
                        event.isSelected = true
                        callback(i, true)
                    } else if (event.isSelected == true) {
                        event.isSelected = false
                        callback(i, false)
                    }
                }
            }
        }

        override fun enableToCreate(context: Context, marks: List<Highlight>): Boolean {
            // Throws on an empty marks list.
            val timestamp = marks.first().start
            val position = notes.binarySearch { it.start - timestamp }
            // allowed unless a note starts at the same point and is already bound
            return position < 0 || notes[position].bound() == null
        }

        /**
         * Cards go header, intro only when contentHtml is non-null, notes, then footer, so the
         * first note card sits at index 1 or 2.
         */
        private fun buildEvents(): List<Event> {
            events = mutableListOf()
            events.add(articleEvent.copy("header"))
            if (article.contentHtml != null) {
                events.add(articleEvent.copy("intro"))
            }

            notes.forEach { events.add(Event("note", note = it)) }

            events.add(articleEvent.copy("footer"))
            debug("${events.size} cards $events")
            return events
        }
    }

    /**
     * These paging hooks return empty results because loadInitial is overridden to hand over the
     * prebuilt events directly.
     */
    override fun loadInitialPage(initialParams: LoadInitialParams<String>) = ApiResult()
    override fun loadOtherPage(pageUrl: String) = ApiResult()
    override fun onResult(pageUrl: String?, result: ApiResult) = emptyList<Event>()

    override fun loadInitial(params: LoadInitialParams<String>,
                             callback: LoadInitialCallback<String, Event>) {
        networkState.postValue(Loading.State.SUCCESS)
        initialLoad.postValue(Loading.State.SUCCESS)
        // Null before and after keys mean no further pages are requested.
        callback.onResult(events, null, null)
    }
}
