/*
 * Binds a highlighted event card from the event's jumbotron data: a tip text, an optional
 * illustration and an optional action button. The button's behaviour depends on the numeric action
 * type. One type opens the "follow" deep link screen, another opens a ticket-input dialog, and any
 * other type hides the button. If the event has no jumbotron data, only the base EventCard binding
 * runs.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.helper.TicketFollowCallback
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.showInputDialog
import org.jetbrains.anko.sdk27.coroutines.onClick

class JumbotronDeluxeCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.card_jumbotron_deluxe

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        // When jumbotron is null, none of the views below are touched, so the button's visibility
        // is left as it already was.
        event.jumbotron?.let { jumbotron ->
            view.findViewById<TextView>(R.id.tip).text = jumbotron.tip
            jumbotron.illustrationId?.let {
                // The id is converted with toInt() and used directly as a drawable resource id, so
                // it must match a resource in this app. When it is null, the image view is not
                // changed.
                view.findViewById<ImageView>(R.id.illustration).setImageResource(it.toInt())
            }

            // Only types 3 and 4 make the button visible; both set its text and its click action.
            when (jumbotron.actionType) {
                // 開啟追蹤頁面
                3 -> {
                    view.findViewById<Button>(R.id.action).apply {
                        visibility = View.VISIBLE
                        // A server-supplied actionTip wins; a null one falls back to the localized
                        // follow label.
                        text = jumbotron.actionTip ?: view.context.getString(R.string.action_follow_now)
                        onClick {
                            // The navigation target comes from DeepLinkIntentFactory for the path
                            // "follow", not from an explicit activity class.
                            view.context.startActivity(DeepLinkIntentFactory.pathIntent(view.context, "follow"))
                        }
                    }
                }
                // 輸入票券追蹤
                4 -> {
                    view.findViewById<Button>(R.id.action).apply {
                        visibility = View.VISIBLE
                        text = jumbotron.actionTip ?: view.context.getString(R.string.hint_input_ticket)
                        onClick {
                            val context = view.context
                            // The dialog's title, hint and cancel text come from resources.
                            // Whatever the user confirms goes to TicketFollowCallback, which is
                            // built with the same context.
                            context.showInputDialog(
                                context.getString(R.string.follow_with_ticket),
                                context.getString(R.string.hint_input_ticket),
                                context.getString(R.string.action_cancel),
                                positiveText = context.getString(R.string.action_ok),
                                onPositive = TicketFollowCallback(context)
                            )
                        }
                    }
                }
                else -> {
                    // GONE rather than INVISIBLE, so the button takes no layout space.
                    view.findViewById<Button>(R.id.action).visibility = View.GONE
                }
            }
        }
    }

}
