/*
 * Maps a link to an Intent for one of the app's screens by testing its path against patterns in a
 * fixed order: articles, topics and notes by regex, then exact page paths, then follow lists. Only
 * the path and query are read, so the scheme and host make no difference. open starts that intent,
 * or falls back to viewing the link in a browser. The companion's helpers build full links from
 * bare paths and run them through the same matching, so a path with no screen yields a browser
 * intent.
 */
package com.velbelix.masterclass.navigation.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.account.AccountActivity
import com.velbelix.masterclass.page.account.AccountEditProfileActivity
import com.velbelix.masterclass.page.account.InvitationsActivity
import com.velbelix.masterclass.page.account.MembershipActivity
import com.velbelix.masterclass.page.account.MembershipPurchaseGridActivity
import com.velbelix.masterclass.page.account.MembershipRedeemActivity
import com.velbelix.masterclass.page.account.OnboardActivity
import com.velbelix.masterclass.page.account.OpenProfileActivity
import com.velbelix.masterclass.page.account.UserFollowListActivity
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.page.fragment.FragmentDetailActivity
import com.velbelix.masterclass.page.notification.NotificationTimelineActivity
import com.velbelix.masterclass.page.opml.ImporterActivity
import com.velbelix.masterclass.page.setting.AboutActivity
import com.velbelix.masterclass.page.setting.FontSettingActivity
import com.velbelix.masterclass.page.timeline.SimpleTimelineActivity
import com.velbelix.masterclass.page.topic.TopicActivity

/**
 * Turns an app link (https://web.example/<page path>, or the bare page path) into the screen that
 * shows that page; null when no screen of the app shows it.
 */
class DeepLinkIntentFactory(private val uri: String?) {

    fun createIntent(context: Context): Intent? {
        // A null uri gives no intent, and so does a link with no path.
        val link = uri?.let { Uri.parse(it) } ?: return null
        val path = link.path ?: return null
        // The path first gets exactly one trailing slash, so /a/42 and /articles/42/ both match,
        // and the id may be negative. The listId, noteId, noteType and sectionKey query values are
        // passed along, each null when absent.
        Regex("/(a|articles)/(-?\\d+)/").matchEntire(path.trimEnd('/') + "/")?.let {
            return ArticleActivity.createIntent(context, it.groupValues[2].toLong(), link.getQueryParameter("listId"),
                link.getQueryParameter("noteId")?.toLong(), link.getQueryParameter("noteType")?.toInt(),
                sectionKey = link.getQueryParameter("sectionKey"))
        }
        // Topic and note ids are digits only, with an optional trailing slash, so /topics/7/ opens
        // topic 7.
        Regex("/topics/(\\d+)/?").matchEntire(path)?.let { return TopicActivity.newIntent(context, it.groupValues[1].toLong()) }
        Regex("/notes/(\\d+)/?").matchEntire(path)?.let {
            // articleShowType falls back to 1 when the query has none.
            return FragmentDetailActivity.createIntent(context, noteId = it.groupValues[1].toLong(), noteType = link.getQueryParameter("noteType")?.toInt(),
                articleShowType = link.getQueryParameter("articleShowType")?.toInt() ?: 1)
        }
        // Exact page paths are compared after normalising to one trailing slash, so /account and
        // /account/ both open the account screen. The about and history paths match only the app's
        // own publication id from AppInfo.
        return when (path.trimEnd('/') + "/") {
            "/import/opml/" -> Intent(context, ImporterActivity::class.java)
            "/font_setting/" -> Intent(context, FontSettingActivity::class.java)
            "/publications/${AppInfo.publicationId()}/about/" -> Intent(context, AboutActivity::class.java)
            "/account/" -> Intent(context, AccountActivity::class.java)
            "/account/invitations/" -> Intent(context, InvitationsActivity::class.java)
            "/account/profile/new/" -> Intent(context, OpenProfileActivity::class.java)
            "/account_edit_profile/" -> Intent(context, AccountEditProfileActivity::class.java)
            "/onboard/intro/" -> Intent(context, OnboardActivity::class.java)
            "/notification/" -> Intent(context, NotificationTimelineActivity::class.java)
            "/me/history/", "/publications/${AppInfo.publicationId()}/me/history/" ->
                Intent(context, SimpleTimelineActivity::class.java).putExtra("type", 1).putExtra("login", true)
            "/membership/" -> Intent(context, MembershipActivity::class.java)
            "/membership/checkout/" -> Intent(context, MembershipPurchaseGridActivity::class.java)
            "/checkout/redeem/" -> Intent(context, MembershipRedeemActivity::class.java)
            else -> followListIntent(context, link)
        }
    }

    /**
     * A follow list: /profiles/<uid, or me>/following|follower/, titled by the query's name.
     */
    private fun followListIntent(context: Context, link: Uri): Intent? {
        // The user segment must be word characters; /profiles/5/following gives user 5 and page
        // type following. The path is non-null here because createIntent returns earlier when it
        // is null.
        val (user, pageType) = Regex("/profiles/(\\w+)/(following|follower)/?").matchEntire(link.path!!)?.destructured ?: return null
        // The segment me resolves to the signed-in user's id, or 0 when there is none. Any other
        // segment that is not a number, such as abc, yields no intent.
        val userId = if (user == "me") AccountManager.instance.getUserId() ?: 0L else user.toLongOrNull() ?: return null
        return UserFollowListActivity.createIntent(context, userId, link.getQueryParameter("name"), pageType)
    }

    /**
     * Opens the link: its screen in the app, else the page in a browser.
     */
    fun open(context: Context) {
        val link = uri ?: return
        // The browser fallback views the link string exactly as it was given.
        context.startActivity(createIntent(context) ?: Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    companion object {
        private const val WEB_ROOT = "https://web.example/"

        /**
         * The intent for a page path (with its query params): its screen, else the web page.
         */
        fun pathIntent(context: Context, path: String, params: Map<String, String> = emptyMap()): Intent {
            // Builds a full link with exactly one trailing slash: lists/42 becomes WEB_ROOT
            // followed by lists/42/, and each param is appended as a query value.
            val uri = Uri.parse(WEB_ROOT + path.trim('/') + "/").buildUpon()
                .apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }
                .build().toString()
            // Paths with no matching screen come back as a browser view of the built link: lists,
            // profiles/<uid>, their subscriptions, and subscribe. Notes, membership and
            // account_edit_profile open in the app.
            return DeepLinkIntentFactory(uri).createIntent(context) ?: Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        }

        /**
         * Same as pathIntent with no query values.
         */
        fun createIntent(context: Context, path: String) = pathIntent(context, path)

        /** The account's edit-profile page. */
        fun editProfileIntent(context: Context) = pathIntent(context, "account_edit_profile")

        fun listIntent(context: Context, listId: String) = pathIntent(context, "lists/$listId")

        fun userIntent(context: Context, uid: Long, from: String?) =
            pathIntent(context, "profiles/$uid", from?.let { mapOf("from" to it) } ?: emptyMap())

        fun subscriptionsIntent(context: Context, uid: Long, name: String?) =
            pathIntent(context, "profiles/$uid/subscriptions", name?.let { mapOf("name" to it) } ?: emptyMap())

        fun noteIntent(context: Context, noteId: Long) = pathIntent(context, "notes/$noteId")

        /** The membership page. */
        fun membershipIntent(context: Context) = pathIntent(context, "membership")

        /** The page to subscribe to lists. */
        fun subscribeIntent(context: Context) = pathIntent(context, "subscribe")
    }
}
