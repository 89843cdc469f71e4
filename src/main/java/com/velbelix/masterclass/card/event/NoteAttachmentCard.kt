/*
 * Renders a note event as a card showing either the note's marked image or its marked text, with
 * an optional annotation block below it. bind runs the base binding and then bindNote, which picks
 * the visible mark view by noteType, sets the click target and spacing, and fills the annotation
 * area. The annotation area holds one NoteAttachmentAnnotationCard, created on the first bind that
 * needs it and rebound on later binds. The action bar is shown only when the annotation is.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.setSpan
import com.velbelix.masterclass.raml.span.MarkSpan

import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note

import org.jetbrains.anko.sdk27.coroutines.onClick


open class NoteAttachmentCard(parent: ViewGroup, holder: CardEventListener<Event>?) :
    EventCard(parent, holder) {

    /**
     * Null until a bind shows an annotation; after that the same card is rebound each time rather
     * than rebuilt.
     */
    var annotationCard: NoteAttachmentAnnotationCard? = null
    override fun layoutResId(): Int = R.layout.card_note_attachment

    fun bindNote(view: ViewGroup, note: Note, onFocus: Boolean) {

        // Theme grid size in pixels, used below as vertical padding.
        val grid = ThemeColors.instance.attrDimension(view.context, R.attr.grid)
        // Show the marked text or the marked image, depending on the note type
        when (note.noteType) {
            // Type 2 shows the image view, type 3 the text view; every other type, including 5,
            // hides both.
            2 -> {
                view.findViewById<TextView>(R.id.mark_text).visibility = View.GONE
                view.findViewById<ImageView>(R.id.mark_image).visibility = View.VISIBLE
                updateImage(view, note)
            }
            3 -> {
                view.findViewById<TextView>(R.id.mark_text).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.mark_image).visibility = View.GONE
                updateText(view, note)
            }
            5 -> {
                view.findViewById<TextView>(R.id.mark_text).visibility = View.GONE
                view.findViewById<ImageView>(R.id.mark_image).visibility = View.GONE
            }
            else -> {
                view.findViewById<TextView>(R.id.mark_text).visibility = View.GONE
                view.findViewById<ImageView>(R.id.mark_image).visibility = View.GONE
            }
        }
        // Notes with a marked text or image open their article on click
        if (listOf(3, 2).contains(note.noteType)) {
            view.onClick {
                openArticle(
                    view.context,
                    note.docId,
                    note.listId,
                    note.id,
                    note.noteType
                )
            }
            // With a mark shown, the card gets grid padding top and bottom and the annotation gets
            // a subGrid top margin to sit apart from the mark. Otherwise there is only bottom
            // padding and no margin.
            view.setPadding(0, grid, 0, grid)
            (containerView.findViewById<LinearLayout>(R.id.annotation_container).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                ThemeColors.instance.dimenPx(R.dimen.subGrid)
        } else {
            view.setPadding(0, 0, 0, grid)
            (containerView.findViewById<LinearLayout>(R.id.annotation_container).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                0
        }
        // Both conditions are needed: an annotation with annotationType 0 hides the container and
        // the action bar, as a null annotation does.
        if (note.annotation != null && note.annotationType != 0) {
            view.findViewById<LinearLayout>(R.id.annotation_container).visibility = View.VISIBLE
            val card = annotationCard ?: NoteAttachmentAnnotationCard(
                view.findViewById<LinearLayout>(R.id.annotation_container),
                null
            )
            // The annotation card is given a new "note" Event built from this note, with the focus
            // flag as its selection state, at position 0.
            card.bind(
                card.containerView,
                Event("note", note = note, isSelected = onFocus),
                0
            )
            // The view is added only on first creation. Adding it again would fail, because
            // Android throws when a child already has a parent.
            if (annotationCard == null) {
                annotationCard = card
                view.findViewById<LinearLayout>(R.id.annotation_container)
                    .addView(annotationCard!!.containerView)
            } else {
                view.findViewById<LinearLayout>(R.id.annotation_container).refreshDrawableState()
            }
            view.findViewById<TextView>(R.id.annotation_date).text =
                DateFormatter.format(note.updatedTime, true)

            // run makes the action bar the receiver, so bindActionBar and the listener both act on
            // it.
            view.findViewById<ConstraintLayout>(R.id.action_bar).run {
                bindActionBar(note)
                setOnClickListener(
                    ActionClickListener(this, note)
                )
                visibility = View.VISIBLE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.annotation_container).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.action_bar).visibility = View.GONE
        }
    }

    fun updateImage(view: View, note: Note) {
        // Loads only the first image. The note must have at least one, since first() throws on an
        // empty list.
        Glide.with(view.context).load(note.toImages().first().source)
            .into(view.findViewById<ImageView>(R.id.mark_image))
    }

    fun updateText(view: View, note: Note) {
        val themeColor = ThemeColors.instance.resolveColor(view.context, R.attr.colorThemeQingmang)
        val onThemeColor = ThemeColors.instance.resolveColor(view.context, R.attr.colorThemeOnQingmang)
        // Both spans cover the whole plain text, from 0 to length, so the full mark gets the theme
        // highlight and on-theme text colour.
        val content = SpannableString(note.toPlainText()).apply {
            setSpan(MarkSpan(themeColor), 0, length)
            setSpan(ForegroundColorSpan(onThemeColor), 0, length)
        }
        view.findViewById<TextView>(R.id.mark_text).text = content
    }

    override fun bind(view: View, event: Event, position: Int) {
        // The base binding runs before bindNote. The event must carry a note, and a null
        // isSelected counts as unfocused.
        super.bind(view, event, position)

        bindNote(
            view as ViewGroup,
            event.note!!,
            event.isSelected ?: false
        )
    }
}
