/*
 * Binds an event card that shows a fixed title plus a membership status line for the current
 * account, after EventCard's own binding has run. The status text is chosen in order: no
 * membership or not pro, then expired, else an active line that includes the formatted expiry
 * date. The card's views come from the card_membership_grande layout.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.account.AccountManager

open class MembershipGrandeCard(parent: ViewGroup, holder : CardHolder<Event>?) : EventCard(parent, holder) {
    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // The !! throws if the account has not been loaded, so this card must only be bound once
        // an account value exists.
        val accountInfo = AccountManager.instance.account.value!!
        val membership = accountInfo.membership

        val titleLabel = view.findViewById<TextView>(ViewIds.title)
        titleLabel.text = "会员"

        // Because the non-pro check comes first, a membership that is both non-pro and expired
        // shows the non-member text.
        if (null == membership || !membership.isPro()) {
            val statusLabel = view.findViewById<TextView>(ViewIds.status)
            statusLabel.text = "非会员"
        } else if (membership.isExpired()) {
            val statusLabel = view.findViewById<TextView>(ViewIds.status)
            statusLabel.text = "会员已过期"
        } else {
            // This branch needs proPlusExpiredTime set on any pro membership that is not expired;
            // otherwise the !! throws.
            val expiredDate = DateFormatter.format(membership.proPlusExpiredTime!!, true)
            val statusLabel = view.findViewById<TextView>(ViewIds.status)
            statusLabel.text = "会员至 $expiredDate"
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_membership_grande
    }
}
