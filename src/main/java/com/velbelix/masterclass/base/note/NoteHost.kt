/*
 * Declares what a notes page implements so note code can report added, updated, removed and loaded
 * notes and ask about selection.
 */
package com.velbelix.masterclass.base.note

import android.content.Context
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.Note

/**
 * The page that shows the notes of a document: it is told when notes change, groups them
 * (groupForNotes) and decides whether a note may be made on the marked highlights.
 */
interface NoteHost {
    fun isSelectedNote(noteId: Long): Boolean

    fun groupForNotes(): String?

    fun onNoteAdded(note: Note)

    fun onNoteUpdated(note: Note)

    fun onNoteRemoved(note: Note)

    fun onNotesLoaded(notes: List<Note>)

    /**
     * The answer comes back through the callback, as a position and a selected flag, rather than
     * as a return value.
     */
    fun selectNote(noteId: Long, callback: (position: Int, selected: Boolean) -> Unit)

    fun enableToCreate(context: Context, marks: List<Highlight>): Boolean
}
