/*
 * Binds the paywall card for an event in an article. It first applies the base EventCard binding
 * and then sets the tip text and the main button's action from the login state. A logged-out user
 * is sent to LoginActivity. A logged-in user is sent to the membership screen through a deep-link
 * intent.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.account.AccountManager
import org.jetbrains.anko.sdk27.coroutines.onClick

internal class ArticlePaymentCard(
    parent: ViewGroup,
    holder: CardHolder<Event>?
) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.article_payment

    @Suppress("NestedBlockDepth")
    override fun bind(view: View, event: Event, position: Int) {
        // The base binding runs first, so the tip text and click action set below take effect over
        // it.
        super.bind(view, event, position)

        // Login state is read on every bind, so a recycled view shows the state as it is now.
        if (!AccountManager.instance.isLoggedIn()) {
            val tip = view.findViewById<TextView>(ViewIds.tip)
            tip.text = view.context.getString(R.string.hint_doc_required_login_membership)

            val btn = view.findViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
            // click handler run as a coroutine
            btn.onClick {
                LoginActivity.start(view.context)
            }
        } else {

            val tip = view.findViewById<TextView>(ViewIds.tip)
            tip.text = view.context.getString(R.string.hint_required_membership)

            val btn = view.findViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
            // Each bind installs a new listener that replaces the previous one, so the button
            // never keeps the other branch's action.
            btn.onClick {
                view.context.apply {
                    startActivity(DeepLinkIntentFactory.membershipIntent(view.context))
                }
            }
        }
    }
}
