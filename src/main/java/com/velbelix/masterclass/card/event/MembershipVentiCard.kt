/*
 * Shows the signed-in user's membership card in an event list by reading the current account on
 * each bind. It fills in the avatar, name and a membership status line. Tapping the avatar opens
 * the account screen through a path deep link.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.setAvatar
import kotlinx.android.synthetic.main.card_user_membership_info.view.*
import org.jetbrains.anko.sdk27.coroutines.onClick

class MembershipVentiCard (
        parent: ViewGroup,
        holder: CardHolder<Event>?,
) : EventCard(parent, holder) {
    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // Both the account value and its user are asserted non-null, so binding with no account
        // loaded throws a NullPointerException.
        val accountInfo = AccountManager.instance.account.value!!
        val user = accountInfo.user!!
        // 头像
        view.avatar.setAvatar(accountInfo)
        view.avatar.onClick {
            view.context.startActivity(DeepLinkIntentFactory.pathIntent(view.context, "account"))
        }
        // 姓名
        view.name.text = user.name
        // An empty name hides the view instead of leaving a blank line.
        view.name.isVisible = user.name.isNotEmpty()
        // 会员
        accountInfo.membership?.let { membership ->
            if (membership.isPro()) {
                if (membership.isExpired()) {      // 会员过期了
                    view.status.text = "会员已过期"
                } else {
                    // An unexpired pro membership shows its pro-plus expiry time, which is
                    // asserted non-null here.
                    view.status.text = "会员至 ${DateFormatter.format(membership.proPlusExpiredTime!!, true)}"
                }
            } else {
                view.status.text = "非会员"
            }
        } ?: kotlin.run {
            view.status.text = "非会员"
        }
    }

    override fun layoutResId() = R.layout.card_user_membership_info
}
