/*
 * Binds a note event into the venti note layout and reuses NoteInlineCard's annotation rendering,
 * configured with no card style and leading set. bind fills the avatar, user name and play button
 * from event.note, then hands the note to addAnnotationsToView; it does not call super.bind.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.google.android.material.button.MaterialButton
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage

open class NoteVentiCard(
  parent: ViewGroup,
  holder: CardHolder<Event>?) : NoteInlineCard(parent, holder, style = NoteCardStyle.None, leading = true) {
  override fun layoutResId(): Int = R.layout.card_note_venti

  override fun bind(view: View, event: Event, position: Int) {
    // The note is required: bind throws if the event carries none.
    val note = event.note!!

    view.findViewById<ImageView>(ViewIds.user_avatar).let {
      val avatarUrl = note.user?.avatar
      it.loadImage(avatarUrl, ImageLoadOptions.Builder().also { builder ->
        builder.circleCrop = true
      }.build())
    }

    view.findViewById<TextView>(ViewIds.user_name).let {
      // A missing user or name shows as empty text.
      it.text = note.user?.name ?: ""
    }


    // Only note type 4 shows the play button, labelled with the note's formatted start time. Both
    // branches set visibility, so the result never depends on the button's earlier state.
    if (note.noteType == 4) {
      view.findViewById<MaterialButton>(ViewIds.play_btn).let {
        it.visibility = View.VISIBLE
      }
      view.findViewById<MaterialButton>(ViewIds.play_btn).let {
        it.text = DateFormatter.formatTime(note.start)
      }
    } else {
      view.findViewById<MaterialButton>(ViewIds.play_btn).let {
        it.visibility = View.GONE
      }
    }

    view.findViewById<LinearLayout>(ViewIds.annotation_container).let {
      this.addAnnotationsToView(it, listOf(note), false, false)
    }
  }
}
