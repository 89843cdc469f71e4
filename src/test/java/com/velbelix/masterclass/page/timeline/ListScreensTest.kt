package com.velbelix.masterclass.page.timeline

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.page.account.UserFollowListActivity
import com.velbelix.masterclass.page.notification.NotificationTimelineActivity
import com.velbelix.masterclass.page.setting.HelpCenterActivity
import com.velbelix.masterclass.stub.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListScreensTest : StandInTest() {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Server and account are shared objects, so each test starts from a fresh server and a
        // signed-out account.
        StandInServer.reset()
        AccountManager.instance.update(null)
    }

    /**
     * Forty rounds of idling the main looper with 100 ms sleeps, about four seconds, let
     * background loads post their results.
     */
    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    private fun <T : Activity> start(intent: Intent): T {
        // The class comes from the intent's component, so the intent must be explicit; with no
        // component the !! throws.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        idle()
        return activity
    }

    /** The cards the list holds, by card class, after the list's refresh ended. */
    private fun cards(activity: Activity): List<String> {
        // A list that is still refreshing may not hold its final rows yet.
        assertTrue(!activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached child views are read, so the names cover the rows on screen, not every
        // adapter item.
        return (0 until recycler.childCount).map {
            (recycler.getChildViewHolder(recycler.getChildAt(it)) as CardAdapter.ViewHolder<*>).card::class.simpleName!!
        }
    }

    private fun itemCount(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    @Test
    fun followListPagesUsersRefreshesAndOpensAProfile() {
        // The name extra becomes the toolbar title, checked below.
        val intent = DeepLinkIntentFactory.pathIntent(app, "profiles/1001/following", mapOf("name" to "编辑部"))
        val activity = start<UserFollowListActivity>(intent)
        assertEquals(11, itemCount(activity))
        assertEquals("编辑部", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("UserGrandeCard", cards(activity).first())
        // Mark the layout as refreshing, as a pull would, then reload; the count must stay 11, so
        // the reload replaces the rows instead of appending a second copy.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        activity.dataLoader.refresh()
        idle()
        assertEquals(11, itemCount(activity))
        // The first row is user 1002, so tapping it opens that profile's deep link.
        activity.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        idle()
        assertEquals("/profiles/1002/", shadowOf(activity).nextStartedActivity.data!!.path)

        signIn("member")
        // me resolves to the signed-in user's id, 1002 for member, which the intent carries as
        // user_id.
        val mine = DeepLinkIntentFactory.pathIntent(app, "profiles/me/follower")
        assertEquals(1002L, mine.getLongExtra("user_id", 0))
        assertEquals(11, itemCount(start<UserFollowListActivity>(mine)))
    }

    @Test
    fun notificationsOfTheSignedInUserInTwoPages() {
        // Notifications are read for the signed-in user, so sign in before the screen starts.
        signIn("member")
        val activity = start<NotificationTimelineActivity>(DeepLinkIntentFactory.pathIntent(app, "notification"))
        assertEquals(11, itemCount(activity))
        assertEquals("NotificationVentiCard", cards(activity).first())
    }

    @Test
    fun historyNeedsASignedInUserAndShowsItsTextWhenEmpty() {
        val intent = DeepLinkIntentFactory.pathIntent(app, "me/history")
        // With nobody signed in, the history screen finishes instead of showing a list.
        assertTrue(start<SimpleTimelineActivity>(intent).isFinishing)

        // With the login extra set to false, the screen opens while signed out, holds no history
        // and shows its empty text.
        val empty = start<SimpleTimelineActivity>(Intent(intent).putExtra("login", false))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.empty_text).visibility)
        assertEquals("暂无历史记录", empty.findViewById<TextView>(R.id.empty_text).text)

        signIn("member")
        val activity = start<SimpleTimelineActivity>(intent)
        // Once signed in, the title comes from the string resource and the list fills, so the
        // empty text is hidden.
        assertEquals(app.getString(R.string.screen_me_history), activity.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_text).visibility)
        assertTrue(itemCount(activity) > 10)
    }

    @Test
    fun helpCenterListsTheArticlesOfTheUsersHelpListAndOpensOne() {
        val intent = Intent(app, HelpCenterActivity::class.java)
        val activity = start<HelpCenterActivity>(intent)
        val rows = activity.findViewById<LinearLayout>(R.id.content)
        // The loading view is hidden once the articles have arrived.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        // Signed out, the help list holds two articles; the first opens article 310031 of list
        // m638123.
        assertEquals(2, rows.childCount)
        rows.getChildAt(0).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(310031L, opened.getLongExtra("id", 0))
        assertEquals("m638123", opened.getStringExtra("listId"))

        signIn("member")
        // A signed-in member's help list holds three articles, one more than when signed out.
        assertEquals(3, start<HelpCenterActivity>(intent).findViewById<LinearLayout>(R.id.content).childCount)
    }

}
