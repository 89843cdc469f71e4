/*
 * Card binder that wires a list event's subscribe button to either the login screen or the list's
 * page, depending on whether the user is signed in.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.CardBinder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.account.LoginActivity

/**
 * Binds the action button of a list card: subscribing asks a signed-out user to sign in first,
 * and opens the list's page, where it is subscribed.
 */
class EventActionBinder : CardBinder<Event> {

    override fun bind(view: View, model: Event, position: Int) {
        // Events without a list id bind nothing, so a recycled view keeps any earlier listener.
        // Layouts without action_subscribe are skipped.
        val listId = model.listInfo?.listId ?: return
        view.findViewById<View>(R.id.action_subscribe)?.setOnClickListener {
            val context = view.context
            // Sign-in state is read at tap time, not when the card is bound.
            if (!AccountManager.instance.isLoggedIn()) {
                LoginActivity.start(context, "subscribe")
            } else {
                context.startActivity(DeepLinkIntentFactory.listIntent(context, listId))
            }
        }
    }
}
