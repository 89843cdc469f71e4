/*
 * Renders a user's subscription summary. For the event's user, it rebuilds a row of overlapping
 * ListInfoIconCard icons, one for each starListsInfo entry. It then fills a summary text and
 * points two click targets at that user's subscriptions screen. Each icon card is bound with its
 * own "list" Event before it is added to the row, and its margins and z order make earlier icons
 * sit on top.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.CardConfig
import com.velbelix.masterclass.model.Event

import com.velbelix.masterclass.util.appendText
import com.velbelix.masterclass.util.formatNumber
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.theme.ThemeColors

import kotlinx.android.synthetic.main.card_user_profile_subscription.view.*


import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory

/**
 * 用户订阅
 */
class UserProfileSubscriptionCard(
        parent: ViewGroup,
        holder: CardHolder<Event>?
) : EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_user_profile_subscription


    /**
     * Runs the base EventCard binding first, then fills the views only when userNoteInfo and its
     * user are both non-null; otherwise these views keep their earlier content.
     */
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        event.userNoteInfo?.apply {
            user?.also { user ->

                view.user_star_list.removeAllViews()

                // The row is cleared just above so that a repeated bind on the same view does not
                // stack extra icons. total is used to spot the last icon and is 0 when
                // starListsInfo is null.
                val total = starListsInfo?.size ?: 0
                // Each entry gets its own ListInfoIconCard. Only the first is bound with positionStyle
                // "positionAsStart".
                starListsInfo?.forEachIndexed { curIndex, info ->
                    ListInfoIconCard(view.user_star_list, holder)
                            .also { card ->
                                card.bind(card.containerView, Event(
                                        "list",
                                        listInfo = info,
                                        cardConfig = CardConfig(positionStyle = (if (curIndex == 0) "positionAsStart" else "positionAsNormal"))
                                ), 0)

                                view.user_star_list.addView(card.containerView,
                                        ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                                .apply {
                                                    // Example with three entries: index 0 gets the grid2
                                                    // start margin, index 1 a -12dp start margin, and
                                                    // index 2 a -12dp start margin plus the grid2 end
                                                    // margin. The negative margins pull each icon over
                                                    // its left neighbour.
                                                    when {
                                                        // With a single entry only this branch runs, so that
                                                        // icon gets no end margin.
                                                        curIndex == 0 -> {
                                                            marginStart = ThemeColors.instance.attrDimension(view.context, R.attr.grid2)
                                                        }
                                                        curIndex > 0 && curIndex < total -1 -> {
                                                            marginStart = (ThemeColors.instance.dpToPx(12) * -1).toInt()
                                                        }
                                                        else -> {
                                                            marginStart = (ThemeColors.instance.dpToPx(12) * -1).toInt()
                                                            marginEnd = ThemeColors.instance.attrDimension(view.context, R.attr.grid2)
                                                        }
                                                    }
                                                }
                                )

                                // 靠前的图标显示在上层
                                card.containerView.z = (- curIndex).toFloat()
                            }
                }

                // The count is formatNumber(" ") of subscribedNumber and is the only piece
                // appended with the true flag.
                view.user_star_info.text = SpannableStringBuilder().apply {
                    appendText(view.context,"共订阅 ")
                    appendText(view.context, user.subscribedNumber.formatNumber(" "), true)
                    appendText(view.context, " 个")
                    // The trailing clause is added only when there are starred lists to show.
                    if (!starListsInfo.isNullOrEmpty()) {
                        appendText(view.context, "，其中加星了这些")
                    }
                }

                // The summary text and user_all_subscription open the same subscriptions intent
                // with this user's uid and name.
                view.user_star_info.onClick {
                    view.context.startActivity(DeepLinkIntentFactory.subscriptionsIntent(view.context, user.uid, user.name))
                }

                view.user_all_subscription.also {
                    // Visible exactly when starListsInfo has entries, in step with the trailing
                    // clause of the summary.
                    it.visibility = (!starListsInfo.isNullOrEmpty()).toVisibility()
                    it.onClick {
                        view.context.startActivity(DeepLinkIntentFactory.subscriptionsIntent(view.context, user.uid, user.name))
                    }
                }
            }
        }
    }
}
