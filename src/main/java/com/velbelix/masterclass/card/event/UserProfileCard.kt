/*
 * Builds a profile out of three sub-cards (meta, marks, subscriptions). They are created and added
 * to this card's container once, in the constructor, and every bind passes the same event to all
 * three.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.UserNoteInfo

/**
 * A user's profile: who they are, what they read and marked, and the lists they subscribe to.
 */
class UserProfileCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    /**
     * The sub-cards are added in list order, which is the order they appear in the container.
     */
    private val cards = (containerView as ViewGroup).let { container ->
        listOf(
            UserProfileMetaCard(container, holder),
            UserProfileMarkCard(container, holder),
            UserProfileSubscriptionCard(container, holder)
        ).onEach { container.addView(it.containerView) }
    }

    override fun layoutResId() = R.layout.card_user_profile

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // When userNoteInfo is missing, a copy of the event is given one built from event.user
        // alone, so the sub-cards never see a null userNoteInfo. The original event is left
        // unchanged.
        val profile = if (event.userNoteInfo != null) event else event.copy(userNoteInfo = UserNoteInfo(user = event.user))
        cards.forEach { it.bind(it.containerView, profile, position) }
    }
}
