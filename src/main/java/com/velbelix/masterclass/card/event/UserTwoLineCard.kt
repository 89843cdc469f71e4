/*
 * Binds a two-line user card from the event's user: a circular avatar, the name, a badge for
 * public users, a meta line, a line of reading stats, a follow button and a tap that opens the
 * user's page. When event.user is null, none of these views are touched.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

import com.velbelix.masterclass.util.appendText
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.util.ImageLoadOptions

import kotlinx.android.synthetic.main.card_user_two_line.view.*

import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.bindFollow

/**
 * 展示两行的用户卡片
 */
class UserTwoLineCard(
        parent: ViewGroup,
        holder: CardHolder<Event>?
) : EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_user_two_line


    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        event.user?.apply {
            view.user_avatar.also { imageView ->
                imageView.loadImage(avatar, ImageLoadOptions.Builder().apply {
                    circleCrop = true
                }.build())
            }

            view.user_name.text = name

            view.badge.visibility = isPublic.toVisibility()

            // Falls back to followerCount with a fixed suffix when identity is null or empty, so
            // 120 gives "120 人关注"; otherwise identity is shown as it is.
            view.meta.text = if (identity.isNullOrEmpty()) {
                "$followerCount 人关注"
            } else {
                identity ?: ""
            }

            // Three counts, each appended with the true flag and separated by fixed labels;
            // openCount 5, markCount 2 and likeCount 1 give "5 阅读 · 2 马克 · 1 灯泡".
            view.text.text = SpannableStringBuilder().apply {
                appendText(view.context, openCount.toString(), true)
                appendText(view.context, " 阅读 · ")
                appendText(view.context, markCount.toString(), true)
                appendText(view.context, " 马克 · ")
                appendText(view.context, likeCount.toString(), true)
                appendText(view.context, " 灯泡")
            }

            // Follow state and clicks are handed to bindFollow, which gets the card view and this
            // user.
            view.action_follow.also { imageView ->
                imageView.bindFollow(view, this, false, null)
            }

            // A tap anywhere on the card starts userIntent for this uid, with null as the last
            // argument.
            view.onClick {
                view.context.startActivity(DeepLinkIntentFactory.userIntent(view.context, uid, null))
            }
        }
    }
}
