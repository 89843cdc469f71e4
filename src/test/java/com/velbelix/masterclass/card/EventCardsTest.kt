/*
 * Checks that events are drawn by the cards EventCardFactory picks, and that taps on those cards
 * start the expected screens or server calls. setUp resets StandInServer, signs in the member
 * account and builds a bare Activity whose themed FrameLayout is the parent of every card.
 * HistorySource pages the signed-in user's history through the paging library, while drawn builds
 * and binds a single card through the factory. Card actions finish asynchronously, so idle pumps
 * the main looper for about 3 s before results are checked.
 */
package com.velbelix.masterclass.card

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.paging.PagedList
import com.google.android.material.button.MaterialButton
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.executeApiRequest
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.card.event.EventCardFactory
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.model.Article
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.ListInfo
import com.velbelix.masterclass.model.Section
import com.velbelix.masterclass.model.User
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.stub.server.StandInServer
import kotlinx.coroutines.runBlocking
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
class EventCardsTest : StandInTest() {

    /** The signed-in user's history, paged as a list screen pages its events. */
    class HistorySource : CardDataSource<Event>() {
        /**
         * Each load blocks in runBlocking, so a PagedList with inline executors fills
         * synchronously. The !! makes a missing response fail at once.
         */
        private fun load(request: ApiRequest): ApiResult =
            runBlocking { PoolContext(RuntimeEnvironment.getApplication()).executeApiRequest<EventsResponse>(request)!! }

        override fun loadInitialPage(initialParams: LoadInitialParams<String>) =
            load(ApiRequest.Builder("/v2/user.history.events").param("max", "10").build())

        override fun loadOtherPage(pageUrl: String) = load(ApiRequest.Builder().apply { url = pageUrl }.build())

        /**
         * A result that is not an EventsResponse, or that has no events, gives an empty list of
         * items.
         */
        override fun onResult(pageUrl: String?, result: ApiResult) = (result as? EventsResponse)?.events.orEmpty()
    }

    private lateinit var activity: Activity
    private lateinit var parent: ViewGroup

    @Before
    fun setUp() {
        StandInServer.reset()
        val request = ApiRequest.Builder("/v1/account.authByWx").param("code", "member").build()
        AccountManager.instance.update(runBlocking { Pool.fetch<AccountInfo>(PoolContext(RuntimeEnvironment.getApplication()), request) })
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Wrapping the activity in Theme_Frappuccino_Default gives the card layouts the theme
        // attributes they resolve when inflated.
        parent = FrameLayout(ContextThemeWrapper(activity, R.style.Theme_Frappuccino_Default))
    }

    /**
     * Thirty rounds of idling plus 100 ms sleeps, about 3 s, so replies arriving on network
     * threads are delivered before the checks.
     */
    private fun idle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    /**
     * Collects visible, non-empty TextView texts depth-first. Only the TextView's own visibility
     * is checked; a hidden parent does not exclude its children.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { view.visibility == View.VISIBLE && it.isNotEmpty() })

    private fun drawn(event: Event): CardAdapter.ViewHolder<Event> {
        val factory = EventCardFactory()
        @Suppress("UNCHECKED_CAST")
        val card = factory.card(factory.cardClass(event) as kotlin.reflect.KClass<Card<Event>>, parent, null)
        // Binds at position 0 through CardAdapter.ViewHolder, as the adapter would for a single
        // item.
        return CardAdapter.ViewHolder(card).also { it.bind(event, 0) }
    }

    @Test
    fun aPageOfEveryTypeIsDrawnByTheCardTheFactoryPicks() {
        // With placeholders off, the list's size counts only loaded items, which is why it equals
        // the adapter's item count.
        val config = PagedList.Config.Builder().setPageSize(10).setEnablePlaceholders(false).build()
        // Running fetch and notify inline makes each loadAround finish before the next statement.
        val events = PagedList.Builder(HistorySource(), config).setFetchExecutor { it.run() }.setNotifyExecutor { it.run() }.build()
        // Each loadAround at the last index asks for the page after it. The list must reach the
        // ending event at 35 items within these five calls.
        repeat(5) { events.loadAround(events.size - 1) }
        val adapter = EventsPageAdapter.create(null)
        adapter.submitList(events)
        assertEquals(35, adapter.itemCount)
        // Creating and binding each position by its view type exercises the adapter's type-to-card
        // mapping, not just the factory's.
        val cards = (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(parent, adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) }
        }
        idle()
        assertEquals(listOf(
            "SectionTimelineHeader", "JumbotronCompact", "JumbotronDeluxe", "MembershipVenti", "MembershipNormal",
            "MembershipGrande", "SwiperVenti", "ListGrid", "ListHeader", "ListSingleLine", "ArticleVenti",
            "ArticleCourseVenti", "ArticleTimeline", "ArticleGrande", "NoteTallInline", "NoteVentiWithReference",
            "UserTwoLine", "UserProfile", "UserGrande", "FragmentText", "FragmentImage", "Divider", "CoverFullscreen",
            "CoverVenti", "ListEventCarousel", "SubHeaderLists", "SectionTimelineExpand", "CoverCarousel",
            "SectionListUserCarousel", "SubHeaderText", "LastReadHit", "Prompt", "RedirectAction", "NotificationVenti",
            "EndingEvent"
        ).map { it + "Card" }, cards.map { it.card::class.simpleName })
        val shown = cards.flatMap { texts(it.itemView) }
        listOf("订阅你喜欢的专栏，更新第一时间看到", "读书是一件慢事。", "上次读到这里", "发现更多专栏", "本周精选", "推荐专栏", "值得关注")
            .forEach { assertTrue(it, it in shown) }
        assertTrue(cards.all { it.itemView === it.card.containerView })
        // Index 35 is one past the last item, and getCurrentEvent returns null for it instead of
        // throwing.
        assertTrue(events.size == 35 && adapter.getCurrentEvent(34)?.type == "ending" && adapter.getCurrentEvent(35) == null)
    }

    @Test
    fun theRegistryFallsBackByStyleAndSubKeyAndHidesHiddenEvents() {
        val factory = EventCardFactory()
        // A hidden event maps to HiddenCard regardless of its type or content. An unknown type
        // maps to UnknownCard, and a style with no match falls back per type: article "other"
        // gives ArticleGrandeCard, and a course contentType turns venti into
        // ArticleCourseVentiCard. A section with no section, or an unknown section type, gets
        // SubHeaderTextCard.
        val cases = listOf(
            Event("article", style = "venti", article = Article(title = "a"), isHidden = true) to "HiddenCard",
            Event("no_such_type") to "UnknownCard",
            Event("membership", style = "grande") to "MembershipGrandeCard",
            Event("article", style = "venti", article = Article(contentType = "course")) to "ArticleCourseVentiCard",
            Event("article", style = "other") to "ArticleGrandeCard",
            Event("note", style = "other") to "NoteVentiWithReferenceCard",
            Event("user", style = "other") to "UserGrandeCard",
            Event("cover") to "CoverVentiCard",
            Event("section") to "SubHeaderTextCard",
            Event("section", section = Section(type = "other")) to "SubHeaderTextCard"
        )
        cases.forEach { (event, card) -> assertEquals(card, factory.cardClass(event).simpleName) }
        // A HiddenCard takes up no space, because its layout height is 0.
        assertEquals(0, drawn(cases[0].first).itemView.layoutParams.height)
    }

    @Test
    fun aTapOpensItsScreenOrReachesTheServer() {
        // The article's docId and the context list id travel to the opened screen as the extras
        // "id" and "listId".
        val article = drawn(Event("article", article = Article(docId = 310001, title = "t"), contextListInfo = ListInfo(listId = "m1001")))
        article.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(310001L, opened.getLongExtra("id", 0))
        assertEquals("m1001", opened.getStringExtra("listId"))

        val user = User(uid = 1003, name = "阿青", isFollowed = false)
        // The follow tap changes isFollowed on this same User object and the button label only
        // after the server replies, hence the idle before the checks.
        val follow = drawn(Event("user", style = "two_line", user = user)).itemView.findViewById<MaterialButton>(R.id.action_follow)
        assertEquals("关注", follow.text.toString())
        follow.performClick()
        idle()
        assertTrue(user.isFollowed)
        assertEquals("已关注", follow.text.toString())

        // Once signed out, tapping subscribe opens LoginActivity instead of calling the server.
        AccountManager.instance.update(null)
        drawn(Event("list", listInfo = ListInfo(listId = "m1001"))).itemView.findViewById<View>(R.id.action_subscribe).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachTapOpensItsOwnTargetAndATapWithoutOneOpensNothing() {
        // Tapping "more" opens a screen whose id extra, 310001, is the number in the cover's uri
        // path.
        val cover = drawn(Event("cover", cover = Event.Cover("fullCover", uri = "https://web.example/a/310001/")))
        cover.itemView.findViewById<View>(R.id.more).performClick()
        idle()
        assertEquals(310001L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))

        val follow = Event.NotificationMessage("follow", listOf(User(uid = 1003, name = "阿青")), 1, contentEvent = Event("user", user = User(uid = 1003)))
        val card = drawn(Event("notification", notificationMessage = follow))
        // Rebinding the same holder swaps in a grouped like message. After the notification tap
        // and the timeline meta tap, no activity has been started, since the cover's started
        // activity was already taken above.
        card.bind(Event("notification", notificationMessage = Event.NotificationMessage("like", isGroupMessage = true, contentEvent = Event("note"))), 0)
        card.itemView.findViewById<View>(R.id.notification_card).performClick()
        drawn(Event("article", style = "timeline", article = Article(docId = 310001))).itemView.findViewById<View>(R.id.meta_info_layout).performClick()
        idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
