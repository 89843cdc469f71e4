/*
 * Shows or hides a note section under an article element. bind keeps only the notes that
 * Note.filterLastGroup returns for the element's id. On the first bind that has notes, it inflates
 * the annotation stub and stores the inflated view under the R.id.body tag, so later binds reuse
 * that view. It then sets the padding, merges the notes and binds the result through a new
 * NoteFullbleedCard.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import com.velbelix.masterclass.R
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.card.CardBinder
import com.velbelix.masterclass.theme.ThemeColors
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.getTag

internal class ArticleNoteBinder : CardBinder<HElement>, AnkoLogger {
    // tag derived from this class
    override val loggerTag: String
        get() = getTag(ArticleNoteBinder::class.java)

    override fun bind(view: View, model: HElement, position: Int) {

        val notes = Note.filterLastGroup(model.notes, model.id)
        if (notes.isNotEmpty()) {
            // ensure note display
            view.findViewById<ViewStub>(ViewIds.stub_annotation)?.inflate()?.let {
                view.setTag(R.id.body, it)
            }
            val bodyView = view.getTag(R.id.body) as? View
            bodyView?.visibility = View.VISIBLE

            val context = view.context
            val paddingH = ThemeColors.instance.attrDimension(context, R.attr.marginGrid)
            // Horizontal padding is removed from the outer body and put on note_container below,
            // so the gutter of marginGrid width applies only inside the container.
            bodyView?.setPadding(0, bodyView.paddingTop, 0, bodyView.paddingBottom)
            bodyView?.findViewById<View>(R.id.note_container)?.let {
                it.setPadding(paddingH, it.paddingTop, paddingH, it.paddingBottom)
            }

            val mergedNote = Note.mergeFromNotes(notes, model.id)
            // When merging gives null, the body stays visible but no note is bound into it.
            if (mergedNote != null) {
                val group = bodyView as ViewGroup
                NoteFullbleedCard(group, model.id)
                    .bindNote(group, mergedNote, false)
            }
        } else {
            (view.getTag(R.id.body) as? View)?.visibility = View.GONE
        }
    }
}
