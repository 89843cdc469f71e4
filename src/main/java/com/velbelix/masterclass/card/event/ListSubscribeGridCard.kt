/*
 * Extends the grid list card with a subscriber count in the meta line and a subscribe button.
 * After the grid bind, enabled subscriptions show the count only in FULL mode, show the subscribe
 * button and hide the unread badge. When subscriptions are disabled, only the meta line is hidden,
 * and the other views keep what the base bind set.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.config.AppMode
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener

class ListSubscribeGridCard(parent: ViewGroup, holder: CardEventListener<Event>?)
    : ListGridCard(parent, holder)
{
    override fun bind(view: View, event: Event, position: Int)
    {
        super.bind(view, event, position)

        // Events without listInfo keep whatever the grid bind set.
        event.listInfo?.let {
            if (AppFlags.isSubscriptionEnabled()) {
                if (AppFlags.currentMode() == AppMode.FULL) {
                    // Unlike the single-line card, this card shows the count even when it is zero.
                    view.findViewById<TextView>(ViewIds.meta)
                            .text =
                                    view.context.getString(
                                            R.string.format_subscribe_number,
                                            it.subscriberNumber)
                    view.findViewById<TextView>(ViewIds.meta)
                            .visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(ViewIds.meta)
                            .visibility = View.GONE
                }

                view.findViewById<ImageView>(ViewIds.action_subscribe)
                        .visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.unread_badge)
                        .visibility = View.GONE
            } else {
                view.findViewById<TextView>(ViewIds.meta)
                        .visibility = View.GONE
            }
        }
    }
}
