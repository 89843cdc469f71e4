/*
 * Offers, through a long Snackbar, to save the marked highlights as a note. Tapping the action
 * submits them for the document with two null arguments. The Caller then gets either the stored
 * note, which is handed to the host, or an error message, which is shown as a toast and is empty
 * when none was given.
 */
package com.velbelix.masterclass.page.note

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.base.note.NoteHost
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.Note
import core.app.base.service.AnnotationService
import org.jetbrains.anko.toast

/**
 * Offers to keep the marked highlights of the document as the user's note: the note is sent
 * through AnnotationService and, once stored, handed to the page's NoteHost to show.
 */
fun offerMarkNote(view: View, docId: Long, highlights: List<Highlight>, host: NoteHost) {
    Snackbar.make(view, R.string.hint_marked, Snackbar.LENGTH_LONG).setAction(R.string.action_mark) {
        AnnotationService.instance.submit(docId, null, null, Caller<Note>(view.context) { note, errorMsg ->
            if (note != null) host.onNoteAdded(note) else view.context.toast(errorMsg.orEmpty())
        }, highlights)
    }.show()
}
