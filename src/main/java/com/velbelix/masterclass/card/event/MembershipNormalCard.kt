/*
 * Binds a membership summary card with the user's avatar, a membership badge, a display name, a
 * status line and its colour. The login state picks the avatar source and which of the login
 * prompt or the user name is visible. It also gates the badge and the first status branch. A
 * missing account falls back to Membership("none"), so the membership checks never handle null.
 * Any click on the card is forwarded to the holder as "clickView" with the bound event.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Membership

import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.theme.ThemeColors

import org.jetbrains.anko.sdk27.coroutines.onClick

class MembershipNormalCard(parent: ViewGroup, holder : CardHolder<Event>?) : Card<Event>(parent, holder) {
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        val accountInfo = AccountManager.instance.account.value
        val membership = accountInfo?.membership ?: Membership("none")
        val user = AccountManager.instance.currentUser()
        val isLoggedIn = AccountManager.instance.isLoggedIn()

        if (isLoggedIn) {
            view.findViewById<ImageView>(ViewIds.avatar).loadImage(user?.avatar, ImageLoadOptions.Builder().apply { circleCrop = true }.build())
        } else {
            view.findViewById<ImageView>(ViewIds.avatar).setImageResource(R.drawable.dayu_default_avatar)
        }

        // Valid pro plus is tested before expired. When neither applies the id is null and the
        // image is left untouched, but the icon is then hidden below.
        val membershipIconId = when {
            membership.isValidProPlus() -> {
                R.drawable.dayu_vip_routine
            }
            membership.isExpired() -> {
                R.drawable.dayu_vip_past
            }
            else -> {
                null
            }
        }
        if (null != membershipIconId) {
            view.findViewById<ImageView>(ViewIds.membership_icon).setImageResource(membershipIconId)
        }
        val membershipIcon = view.findViewById<ImageView>(ViewIds.membership_icon)
        // This reads the account again instead of using the fallback, so the badge is hidden when
        // there is no account or the membership is not pro.
        membershipIcon.visibility = (
            membershipIconId != null && isLoggedIn && AccountManager.instance.account.value?.membership?.isPro() ?: false
        ).toVisibility()

        view.findViewById<TextView>(ViewIds.login).visibility = (!isLoggedIn).toVisibility()
        view.findViewById<TextView>(ViewIds.user_name).visibility = isLoggedIn.toVisibility()
        // The phone-based label is used only when the name is empty or equals the placeholder
        // string.
        view.findViewById<TextView>(ViewIds.user_name).text = if (user?.name?.isEmpty() != true && !user?.name.equals("佚名")) {
            user?.name
        } else {
            // Example: "13812345678" has length 11, so the range 3 until 7 is replaced, giving
            // "138****5678"; shorter numbers are appended unchanged.
            val phone = user?.phone
            // Hide four digits in the middle of phone numbers with at least 11 characters
            "用户" + (if (phone != null && phone.length >= 11) phone.replaceRange(phone.length - 8, phone.length - 4, "****") else phone)
        }

        val statusLabel = view.findViewById<TextView>(ViewIds.status)
        // Branches are checked in order: logged out, not pro plus, valid pro plus, expired. Any
        // other state shows an empty status.
        statusLabel.text = if (!isLoggedIn) {
            view.context.getString(R.string.format_memberhsip_status_unlogin)
        } else if (!membership.isProPlus()) {
            view.context.getString(R.string.format_memberhsip_status_unlock)
        } else if (membership.isValidProPlus()) {
            // When proPlusExpiredTime is null, the date argument passed to the format string is
            // null.
            val expiredDate = membership.proPlusExpiredTime?.let { DateFormatter.format(it, true) }
            view.context.getString(R.string.format_memberhsip_status_date, expiredDate)
        } else if (membership.isExpired()) {
            val expiredDate = membership.proPlusExpiredTime?.let { DateFormatter.format(it, true) }
            view.context.getString(R.string.format_memberhsip_status_expired, expiredDate)
        } else {
            ""
        }
        // Valid pro plus uses a theme colour resource; every other state resolves the gray60
        // attribute from the view's context.
        statusLabel.setTextColor(if (membership.isValidProPlus()) {
            ThemeColors.instance.colorRes(R.color.dayuTextColor2)
        } else {
            ThemeColors.instance.resolveColor(view.context, R.attr.gray60)
        })

        view.onClick {
            holder?.onEvent("clickView", event)
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_membership_normal
    }
}
