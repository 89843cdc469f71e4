/*
 * Binds one MediaPlaylistItem into the lesson card layout: it loads the cover into the thumbnail,
 * shows the title and reports a tap to the holder as a "playVideo" event carrying the item.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.model.MediaPlaylistItem
import org.jetbrains.anko.sdk27.coroutines.onClick

class ArticleCourseItemCard(
    parent: ViewGroup,
    holder: CardHolder<MediaPlaylistItem>?
) : Card<MediaPlaylistItem>(
    parent, holder
) {

    override fun bind(view: View, model: MediaPlaylistItem, position: Int) {
        super.bind(view, model, position)
        val thumbnailView = view.findViewById<ImageView>(R.id.thumbnail)
        thumbnailView.loadImage(model.cover)
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = model.title
        // The click listener is set again on each bind, so a recycled view reports only its
        // current item; with a null holder a tap does nothing.
        view.onClick {
            holder?.onEvent("playVideo", model)
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_article_course_lesson
    }
}
