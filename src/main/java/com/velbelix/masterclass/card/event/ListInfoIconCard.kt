/*
 * Renders an event's list info as a card with a round icon. After the base bind, Glide loads the
 * list icon into the icon view with a white circle placeholder and a circle crop. Podcast and rss
 * lists also get the default feed image when loading fails; other content types get no error
 * image.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener

class ListInfoIconCard(parent: ViewGroup, holder: CardEventListener<Event>?)
    : EventCard(parent, holder)
{
    init
    {
        addBinders(ArticleClickBinder())
    }

    override fun bind(view: View, event: Event, position: Int)
    {
        super.bind(view, event, position)

        // Without listInfo, this bind leaves the icon view untouched.
        event.listInfo?.let {
            val builder =  Glide.with(view.context)
                        .load(it.icon)
                        .placeholder(R.drawable.circle_white)
                        .apply(RequestOptions.circleCropTransform())

            // Feed lists fall back to the default feed icon when loading fails
            when (it.contentType)
            {
                "podcast", "rss" ->
                    builder.error(R.drawable.default_feed)
            }

            builder.into(view.findViewById<ImageView>(ViewIds.icon))
        }
    }

    override fun layoutResId(): Int = R.layout.card_list_icon
}
