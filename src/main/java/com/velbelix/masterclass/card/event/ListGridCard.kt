/*
 * Binds a grid cell for a list from the event's listInfo: icon and badge, name and an unread
 * marker. Article-click and event-action binders are attached at construction, before any bind
 * call.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

open class ListGridCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        // Both binders are registered once per card instance, in this order.
        addBinders(ArticleClickBinder(), EventActionBinder())
    }

    override fun layoutResId() = R.layout.card_list_grid

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        event.listInfo?.let {
            // The list info itself fills the icon and badge views.
            it.bindToImageView(
                view.findViewById(R.id.icon),
                view.findViewById(R.id.badge)
            )

            view.findViewById<TextView>(R.id.title).text = it.name

            // The marker only shows when hasUnread is true.
            view.findViewById<ImageView>(R.id.unread_badge).visibility =
                if (it.hasUnread) View.VISIBLE else View.GONE
        }

    }

}
