/*
 * Binds a note's like action and reply count into its action bar, and opens the note's screen on a
 * tap.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.UserBindingUtils

/**
 * The note's likes and replies in its action bar.
 */
fun ConstraintLayout.bindActionBar(note: Note) {
    UserBindingUtils.bindLikeAction(this, note)
    // The bar shows adjustReplyCount, not the size of the replies list.
    findViewById<TextView>(R.id.reply_count).text = note.adjustReplyCount.toString()
}

/**
 * A tap on a note's action bar opens the note, with its likes and replies.
 */
class ActionClickListener(private val view: View, private val note: Note) : View.OnClickListener {
    /**
     * The stored view's context is used, not the tapped view v, so the listener can be set on any
     * child of the bar.
     */
    override fun onClick(v: View) {
        view.context.startActivity(DeepLinkIntentFactory.noteIntent(view.context, note.id))
    }
}
