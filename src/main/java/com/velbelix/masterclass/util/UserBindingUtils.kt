/*
 * Reads a note's like state and ownership into views, and re-syncs the account's bindings through
 * the activity's syncBinding when a screen returns.
 */
package com.velbelix.masterclass.util

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.common.syncBinding
import com.velbelix.masterclass.model.Note

/**
 * Binds what a user (the signed-in one, or a note's author) has to the views that show it.
 */
object UserBindingUtils {

    /**
     * Whether the note is the signed-in user's own.
     */
    fun isSelf(note: Note): Boolean = note.user?.isSelf == true

    /**
     * Shows the note's like count, with the like button selected when the user liked it.
     */
    fun bindLikeAction(container: ViewGroup, note: Note) {
        // Either view may be missing from the container; the safe call then skips that view and
        // leaves the other one bound.
        container.findViewById<android.view.View>(R.id.like_btn)?.isSelected = note.isLiked
        // The count is shown as a plain integer with no thousands separator.
        container.findViewById<TextView>(R.id.like_count)?.text = note.likedNumber.toString()
    }

    /**
     * Brings the account's bindings up to date when the screen comes back.
     */
    fun refresh(activity: Activity) = activity.syncBinding()
}

/**
 * The signed-in user's own notes are highlighted.
 */
fun Note.isHighlighted(): Boolean = UserBindingUtils.isSelf(this)
