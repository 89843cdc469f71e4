/*
 * Shows a note inline as a column of NoteAnnotationCard views, one for the note and one for each
 * similar note. Each annotation view carries its card in a view tag, so addAnnotationsToView can
 * bind whatever createAnnotationView builds; subclasses can change both the view and which notes
 * are shown. The constructor flags decide whether the first annotation is marked read and
 * highlighted, and whether the rest are folded behind a tappable "expand" line. A companion helper
 * draws a row of overlapping avatars.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.model.User
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage

/**
 * A note shown in place: its annotation and those of the notes like it, one annotation card each
 * in the style given. With leading, the first annotation is the one the card is about (its author
 * shows above it), so only the others are signed; with supportCollapse, the others wait behind an
 * "expand" line.
 */
open class NoteInlineCard(
    parent: ViewGroup,
    holder: CardHolder<Event>?,
    private val supportCollapse: Boolean = false,
    private val style: NoteCardStyle = NoteCardStyle.Gray,
    private val leading: Boolean = false
) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_note_inline

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // The event must carry a note; when note is null, !! throws here. A null isSelected counts
        // as false.
        bindNote(view as ViewGroup, event.note!!, event.isSelected == true)
    }

    /**
     * Shows the note in the view's note container; onFocus highlights it.
     */
    fun bindNote(view: ViewGroup, note: Note, onFocus: Boolean) {
        // forceFlat is false here, so filterAnnotationNotes expands the single note into itself
        // plus its similar notes.
        addAnnotationsToView(view.findViewById(R.id.note_container), listOf(note), forceFlat = false, disableHighLight = !onFocus)
    }

    /**
     * Overrides must put the card under R.id.annotation_card, as this one does;
     * addAnnotationsToView casts that tag back to NoteAnnotationCard.
     */
    open fun createAnnotationView(container: ViewGroup): View {
        val card = NoteAnnotationCard(container, holder, backgroundType = style)
        card.containerView.setTag(R.id.annotation_card, card)
        return card.containerView
    }

    /**
     * The notes shown for a note: itself and the notes like it.
     */
    open fun filterAnnotationNotes(note: Note): List<Note> = listOf(note) + note.similarNotes

    /**
     * Fills the container with an annotation for each note (forceFlat) or for each note and the
     * notes like it; the first is highlighted unless disableHighLight.
     */
    fun addAnnotationsToView(container: LinearLayout, notes: List<Note>, forceFlat: Boolean, disableHighLight: Boolean) {
        container.removeAllViews()
        // For example, one note with two similar notes gives three entries when not flat, and one
        // entry when forceFlat.
        val shown = notes.flatMap { if (forceFlat) listOf(it) else filterAnnotationNotes(it) }
        // Collapsing only happens when there is something to hide, so a single annotation never
        // gets an expand line.
        val collapsed = supportCollapse && shown.size > 1
        shown.forEachIndexed { i, note ->
            val view = createAnnotationView(container)
            val card = view.getTag(R.id.annotation_card) as NoteAnnotationCard
            // Only index 0 can be selected. With leading, index 0 gets isRead false and every
            // other index gets true; without leading, all get true.
            card.bind(view, Event("note", note = note, isRead = !(leading && i == 0), isSelected = !disableHighLight && i == 0), i)
            // When collapsed, only the first annotation starts visible.
            view.isVisible = !collapsed || i == 0
            container.addView(view)
        }
        if (collapsed) {
            val expand = TextView(container.context)
            // The count is the number of hidden annotations; with three shown, the line is
            // formatted with 2.
            expand.text = container.context.getString(R.string.card_format_expand_notes, shown.size - 1)
            val padding = ThemeColors.instance.dpToPx(8).toInt()
            expand.setPadding(padding, padding, padding, padding)
            expand.setOnClickListener {
                // The expand line is removed before the loop, so the loop only turns on annotation
                // views, and the line cannot be tapped twice.
                container.removeView(expand)
                for (i in 0 until container.childCount) {
                    container.getChildAt(i).isVisible = true
                }
            }
            container.addView(expand)
        }
    }

    companion object {
        /**
         * A row of the users' avatars, each overlapping the one before.
         */
        fun addMarkUsersToView(container: LinearLayout, users: List<User>) {
            container.removeAllViews()
            // 24dp converted to pixels is both the width and the height of every avatar.
            val size = ThemeColors.instance.dpToPx(24).toInt()
            users.forEachIndexed { i, user ->
                val avatar = ImageView(container.context)
                avatar.loadImage(user.avatar, ImageLoadOptions.Builder().apply { circleCrop = true }.build())
                container.addView(avatar, LinearLayout.LayoutParams(size, size).apply {
                    // Each avatar after the first gets a negative start margin of a third of its
                    // size, so it slides over the one before. At 72px that is -24px, and integer
                    // division truncates a size of 64 to -21.
                    if (i > 0) marginStart = -size / 3
                })
            }
        }
    }
}
