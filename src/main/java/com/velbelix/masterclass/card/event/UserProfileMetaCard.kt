/*
 * Fills a user-profile header card from an Event. The EventCard base binds first, then the user in
 * the event's userNoteInfo drives the follow button, the name and badge lines, the follow counts
 * and the account actions shown only on one's own profile. Every value comes from the Event passed
 * to bind, and the card keeps no state of its own between binds. Click handlers are set again on
 * each bind and capture that bind's user, so taps open deep links for the user currently shown.
 */
package com.velbelix.masterclass.card.event

import android.content.Intent
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Publication
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.util.appendText
import com.velbelix.masterclass.util.formatNumber
import com.velbelix.masterclass.util.showLoginTip
import com.velbelix.masterclass.util.toVisibility
import com.google.android.material.button.MaterialButton
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.util.bindFollow

/**
 * Both constructor arguments, including the optional Event-typed CardHolder, go unchanged to
 * EventCard.
 */
class UserProfileMetaCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    /**
     * Every id that bind looks up with findViewById must exist in this layout.
     */
    override fun layoutResId(): Int {
        return R.layout.card_user_profile_meta
    }

    override fun bind(
        view: View,
        event: Event,
        position: Int
    ) {
        // The base class binds its part of the view before this card's fields are set.
        super.bind(view, event, position)
        // With no userNoteInfo or no user, nothing below runs, and the views keep whatever they
        // showed before.
        event.userNoteInfo?.let { userNoteInfo ->
            userNoteInfo.user?.let { user ->
                view.findViewById<LinearLayout>(R.id.follow_info_layout).setVisibility((user.hasProfilePermission == true).toVisibility())
                //行为按钮
                val actionFollowButton = view.findViewById<View>(R.id.action_follow) as MaterialButton
                val actionButtonVisible: Boolean
                // The button is visible when profile permission is true. Otherwise it shows only
                // when the profile key's ticket string is non-empty, and a missing key or ticket
                // counts as hidden.
                actionButtonVisible = if (user.hasProfilePermission == true) {
                    true
                } else {
                    user.userProfileKey?.ticket?.isNotEmpty() ?: false
                }
                actionFollowButton.bindFollow(view, user, actionButtonVisible, null)
                //名字
                view.findViewById<TextView>(R.id.name).text = user.name
                // A later line hides this view unless the user name is non-empty and the user is
                // public, so this text is only seen in that case.
                view.findViewById<TextView>(R.id.user_name).text = "@" + user.userName

                //徽章
                val hasBadge = user.isPublic
                // isPublic alone controls the badge row and the meta line, so a non-public user
                // shows neither.
                view.findViewById<LinearLayout>(R.id.badge_layout).setVisibility(hasBadge.toVisibility())
                view.findViewById<TextView>(R.id.user_name).setVisibility((!user.userName.isNullOrEmpty() && hasBadge).toVisibility())
                view.findViewById<TextView>(R.id.user_meta).setVisibility(hasBadge.toVisibility())
                // A missing extra or badge sets empty text, so no value is left over from an
                // earlier bind.
                view.findViewById<TextView>(R.id.user_badge_meta).text = user.extra?.badge ?: ""
                val desc = SpannableStringBuilder()
                // The description comes first and the intro follows after a dot separator. If only
                // the intro exists, the text begins with the separator.
                user.desc?.let { desc.appendText(view.context, it, true) }
                user.intro?.let { desc.appendText(view.context, " · $it") }
                view.findViewById<TextView>(R.id.user_meta).setText(desc)
                //第一个专栏
                val publication: Publication? = userNoteInfo.publications?.let { publications ->
                    publications.firstOrNull()
                }
                if (publication != null) {
                    val publicationBuilder = SpannableStringBuilder()
                    publicationBuilder.appendText(view.context, publication.name)
                    publicationBuilder.appendText(view.context, " · " + publication.pubTypeString, true)
                    view.findViewById<TextView>(R.id.publication_creator).setText(publicationBuilder)
                }
                // 不显示
                view.findViewById<TextView>(R.id.publication_creator).setVisibility(View.GONE)

                //关注用户
                var followeeBuilder = SpannableStringBuilder()
                followeeBuilder.appendText(view.context, "关注了 ")
                followeeBuilder.appendText(view.context, user.followeeCount.formatNumber(" "), true)
                followeeBuilder.appendText(view.context, " 人")
                view.findViewById<TextView>(R.id.followee_info).setText(followeeBuilder)
                // Opens the following list at profiles/<uid>/following and passes the user's name
                // under the key "name".
                view.findViewById<TextView>(R.id.followee_info).onClick {
                    val context = view.context
                    context.startActivity(DeepLinkIntentFactory.pathIntent(
                            context, "profiles/${user.uid}/following", mapOf("name" to user.name)))
                }
                // A followee count of zero hides the whole line, along with its click target.
                view.findViewById<TextView>(R.id.followee_info).setVisibility((user.followeeCount > 0).toVisibility())
                //被关注数量
                followeeBuilder = SpannableStringBuilder()
                // The separator is added only when the followee line is shown. With followeeCount
                // 0 and followerCount 12, the line shows the formatted count and " 人关注" with no
                // leading dot.
                if(user.followeeCount > 0){
                    followeeBuilder.appendText(view.context, " · ")
                }
                followeeBuilder.appendText(view.context, user.followerCount.formatNumber(" "), true)
                followeeBuilder.appendText(view.context, " 人关注")
                view.findViewById<TextView>(R.id.follower_info).setText(followeeBuilder)
                // Same pattern as the followee link, but for the profiles/<uid>/follower path.
                view.findViewById<TextView>(R.id.follower_info).onClick {
                    val context = view.context
                    context.startActivity(DeepLinkIntentFactory.pathIntent(
                            context, "profiles/${user.uid}/follower", mapOf("name" to user.name)))
                }
                // As with the followee line, a follower count of zero hides this line.
                view.findViewById<TextView>(R.id.follower_info).setVisibility((user.followerCount > 0).toVisibility())
                //订阅数量
                val creationsBuilder = SpannableStringBuilder()
                creationsBuilder.appendText(view.context, "共订阅 ")
                creationsBuilder.appendText(view.context, user.subscribedNumber.formatNumber(" "), true)
                creationsBuilder.appendText(view.context, " 个")
                if (!userNoteInfo.starListsInfo.isNullOrEmpty()) {
                    creationsBuilder.appendText(view.context, "，其中加星了这些")
                }
                //阅读字数
                val wordsBuilder = SpannableStringBuilder()
                wordsBuilder.appendText(view.context, "阅读总字数 ")
                wordsBuilder.appendText(view.context, user.totalReadWord.formatNumber(" "), true)
                wordsBuilder.appendText(view.context, " · 马克总字数 ")
                wordsBuilder.appendText(view.context, user.totalMarkWord.formatNumber(" "), true)
                // 账号处理
                view.findViewById<LinearLayout>(R.id.my_action_layout).setVisibility(user.isSelf.toVisibility())
                // 编辑资料
                view.findViewById<MaterialButton>(R.id.edit_profile).onClick {
                    val context = view.context
                    // The edit-profile intent comes from the factory, and only the context is
                    // passed to it.
                    val intent: Intent = DeepLinkIntentFactory.editProfileIntent(context)
                    context.startActivity(intent)
                }
                // 邀请好友
                view.findViewById<MaterialButton>(R.id.action_invite).onClick {
                    // On one's own profile, the invitations page needs a login, and a logged-out
                    // user sees the login tip instead. On anyone else's profile, the page opens at
                    // once.
                    if(user.isSelf){
                        if(AccountManager.instance.isLoggedIn()) {
                            val context=view.context
                            context.startActivity(DeepLinkIntentFactory.pathIntent(context, "account/invitations"))
                        } else{
                            view.context.showLoginTip()
                        }
                    } else{
                        //他人不需要登录
                        view.context.startActivity(DeepLinkIntentFactory.pathIntent(view.context, "account/invitations"))
                    }
                }
            }
        }
    }
}
