/*
 * Extends NoteVentiCard with a reference line under the note. The line names the article the note
 * is on and opens it through ArticleClickBinder.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * A note with the article it was written on under it; a tap on that line opens the article at
 * the note.
 */
class NoteVentiWithReferenceCard(parent: ViewGroup, holder: CardHolder<Event>?) : NoteVentiCard(parent, holder) {

    override fun layoutResId() = R.layout.card_note_venti_reference

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        val reference = view.findViewById<TextView>(R.id.reference)
        // The article title wins over the note's title. When both are null, the brackets enclose
        // an empty string.
        reference.text = "「${event.article?.title ?: event.note?.title ?: ""}」"
        // The click goes on the reference line only, bound with the same event and position as the
        // card.
        ArticleClickBinder().bind(reference, event, position)
    }
}
