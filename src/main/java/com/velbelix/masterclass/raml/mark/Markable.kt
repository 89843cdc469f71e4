/*
 * Lets the article's marking code treat text and image element views alike. It creates and clears
 * marks and looks up links and notes by touch point; view() gives back the underlying View.
 */
package com.velbelix.masterclass.raml.mark

import android.view.View
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.raml.MarkInfo

/**
 * A view of an article element that can be marked: position is the element's place in the
 * article list, notes the notes on it.
 */
interface Markable {
    var position: Int
    var notes: List<Note>

    fun clearMark()

    /**
     * Marks what lies at (x, y) in the view (extended toward startMark), or null when nothing is
     * marked.
     */
    fun createMark(startMark: MarkInfo?, x: Float, y: Float): MarkInfo?

    fun queryLink(x: Float, y: Float): String?

    fun queryNote(x: Float, y: Float): Note?

    fun view(): View
}
