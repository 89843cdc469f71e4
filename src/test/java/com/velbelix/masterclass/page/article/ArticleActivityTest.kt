/*
 * Opens articles the way their deep links do and checks what the article list draws. open turns a
 * link into an intent with DeepLinkIntentFactory and waits until the adapter holds more than three
 * items. It then idles the looper repeatedly and lays the list out at a fixed tall size, so every
 * item is bound to a child view. texts then reads a view id across all attached children. The
 * tests cover the rendered header and elements, a tap on a link line that marks a highlight, the
 * spacing from the item decoration, and the paywall, whose tip and action change as signIn
 * switches between no user, a buyer and a member.
 */
package com.velbelix.masterclass.page.article

import com.velbelix.masterclass.StandInTest
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.page.account.MembershipActivity
import com.velbelix.masterclass.page.article.raml.ArticleCardAdapter
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.raml.ui.MarkableTextView
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest : StandInTest() {


    /** Opens the article as its deep link does and lays its whole list out. */
    private fun open(docId: Long): Pair<ArticleActivity, RecyclerView> {
        // The factory parses the link into an ArticleActivity intent; !! fails the test if the
        // link is not recognised.
        val intent = DeepLinkIntentFactory("https://web.example/a/$docId/").createIntent(RuntimeEnvironment.getApplication())!!
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        var list: RecyclerView? = null
        // list is looked up again on every poll because the RecyclerView may not exist until the
        // article fragment is added.
        waitFor {
            list = activity.findViewById(R.id.list)
            (list?.adapter?.itemCount ?: 0) > 3
        }
        // Ten idles with short sleeps give work finished on background threads time to post back
        // and settle before the list is laid out.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        return activity to list!!.also { layOut(it) }
    }

    /**
     * A 20000-pixel exact height lets the RecyclerView bind every item at once instead of only the
     * first screenful, so texts and findViewHolderForAdapterPosition see the whole article.
     */
    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 20000)
    }

    /**
     * Collects the text of the view with the given id from each attached child and skips children
     * that have no such view. Only laid-out children count.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun theArticleShowsItsHeaderAndElements() {
        val (activity, list) = open(310001)
        assertEquals(listOf("设计从观察开始"), list.texts(R.id.title).take(1))
        assertEquals(View.VISIBLE, (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.from) }.visibility)
        val paragraphs = list.texts(R.id.text)
        assertTrue(paragraphs.contains("第一部分：看见"))
        assertTrue(paragraphs.contains("设计不只是看起来怎样，更是它如何运作。"))
        assertTrue(list.texts(R.id.caption).contains("图 1 一张写满观察记录的桌面"))
        assertTrue(list.texts(R.id.annotation_text).contains("阿青 · 说得太对了，先看清问题。"))
        val link = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.text) as? MarkableTextView }.single { it.text.startsWith("下一讲") }
        // queryLink at (20, 1) looks at the first characters of the line, which carry the link to
        // the next article.
        assertEquals("https://web.example/a/310002/", link.queryLink(20f, 1f))
        // The press is built in screen coordinates, 20 px right of and 1 px below the line's
        // top-left corner. It is then shifted by the list's screen origin, because the list
        // expects coordinates relative to itself.
        val screen = IntArray(2).also { link.getLocationOnScreen(it) }
        val origin = IntArray(2).also { list.getLocationOnScreen(it) }
        val press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen[0] + 20f, screen[1] + 1f, 0)
        press.offsetLocation(-origin[0].toFloat(), -origin[1].toFloat())
        list.dispatchTouchEvent(press)
        // Advancing the looper clock by one second lets the press timers fire. The press marks
        // paragraph p7 from 0 to 22.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val page = activity.supportFragmentManager.findFragmentById(R.id.container) as ArticleRamlFragment
        assertEquals("p7", page.markedHighlights.single().id)
        assertEquals(0 to 22, page.markedHighlights.single().let { it.start to it.end })
        // Back returns true while a highlight is marked, so the fragment uses up the back press
        // itself.
        assertTrue(page.onBackPressed())
        val items = (list.adapter as ArticleCardAdapter).currentList!!
        // The list starts with the cover and header events, followed by the seven HElement
        // paragraphs in order.
        assertEquals(listOf("cover", "header"), items.take(2).map { (it as Event).type })
        assertEquals(listOf("p1", "p2", "p3", "p4", "p5", "p6", "p7"), items.filterIsInstance<HElement>().map { it.id })
    }

    @Test
    fun videoAudioTableAndTopicCardsDraw() {
        val (_, list) = open(310002)
        assertTrue(list.texts(R.id.caption).contains("课堂片段：五个为什么"))
        assertTrue(list.texts(R.id.title).contains("老师的补充说明"))
        assertTrue(list.texts(R.id.meta).contains("00:48"))
        val table = (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<TableLayout>(R.id.table) }
        // The table has three rows; the cell checked is column 1 of the third row.
        assertEquals(3, table.childCount)
        assertEquals("为什么会这样？", ((table.getChildAt(2) as ViewGroup).getChildAt(1) as TextView).text)

        val (_, topic) = open(310011)
        // The topic card loads later than the rest, so the list is laid out again on every poll
        // until its title appears.
        waitFor { layOut(topic); topic.texts(R.id.title).contains("下一季你最想学哪门课？") }
        assertTrue(topic.texts(R.id.title).contains("下一季你最想学哪门课？"))
    }

    @Test
    fun theSpacingFollowsTheParagraphs() {
        val (_, list) = open(310001)
        val items = (list.adapter as ArticleCardAdapter).currentList!!
        // Offsets are asked directly from the first decoration, using each item's bound view and a
        // fresh State.
        val decoration = list.getItemDecorationAt(0)
        fun offsets(id: String): Rect {
            val position = items.indexOfFirst { (it as? HElement)?.id == id || (it as? Event)?.type == id }
            return Rect().also { decoration.getItemOffsets(it, list.findViewHolderForAdapterPosition(position)!!.itemView, list, RecyclerView.State()) }
        }
        // The header gets 16 px side insets, the cover none and p1 32 px below. p4 gets 32 px and
        // p5 16 px, so the bottom gap is not the same for every paragraph.
        assertEquals(Rect(16, 0, 16, 0), offsets("header"))
        assertEquals(Rect(0, 0, 0, 0), offsets("cover"))
        assertEquals(Rect(0, 0, 0, 32), offsets("p1"))
        assertEquals(32, offsets("p4").bottom)
        assertEquals(16, offsets("p5").bottom)
    }

    @Test
    fun aPaidArticleSendsToLoginThenToMembership() {
        val (activity, list) = open(310003)
        // Logged out, the tip asks the reader to sign in, and only two HElements are shown ahead
        // of it.
        assertEquals(listOf("本文为会员专享，请登录并开通会员后阅读全文"), list.texts(R.id.tip))
        assertEquals(2, (list.adapter as ArticleCardAdapter).currentList!!.count { it is HElement })
        (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.action_main) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With no user, the main action goes to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        signIn("buyer")
        val (paying, payList) = open(310003)
        // Once signed in without membership, the tip changes and the same action opens
        // MembershipActivity instead.
        assertEquals(listOf("本文为会员专享，开通会员后即可阅读全文"), payList.texts(R.id.tip))
        (0 until payList.childCount).firstNotNullOf { payList.getChildAt(it).findViewById<View>(R.id.action_main) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MembershipActivity::class.java.name, shadowOf(paying).nextStartedActivity.component?.className)

        signIn("member")
        val (_, memberList) = open(310003)
        // A member gets the whole article, with no tip and no payment event.
        assertTrue(memberList.texts(R.id.tip).isEmpty())
        assertFalse((memberList.adapter as ArticleCardAdapter).currentList!!.any { (it as? Event)?.type == "payment" })
    }
}
