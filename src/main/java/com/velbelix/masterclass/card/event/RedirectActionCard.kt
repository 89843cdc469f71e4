/*
 * Binds an event's action to a card with one main button. After the base EventCard binding, the
 * button shows the action's main title, and a click passes the view's context and the main target
 * to the action's gotoTarget.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Card with a single main action button that opens the action's main target.
 */
open class RedirectActionCard(
    parent: ViewGroup,
    holder: CardHolder<Event>?
) : EventCard(parent, holder) {

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        // When the event has no action, this block is skipped and the button's text and click
        // handler are not set here.
        event.action?.let { action ->
            // Main link button
            view.findViewById<ExtendedFloatingActionButton>(R.id.action_main).apply {
                text = action.mainTitle

                // Open the main target
                onClick {
                    action.gotoTarget(view.context, action.mainTarget)
                }
            }
        }
    }

    /**
     * bind looks up action_main in the inflated view, so this layout must contain that button.
     */
    override fun layoutResId(): Int {
        return R.layout.card_redirect_action
    }
}
