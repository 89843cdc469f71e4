package com.velbelix.masterclass.page.topic

import com.velbelix.masterclass.StandInTest
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.CardAdapter
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.stub.server.StandInServer
import com.velbelix.masterclass.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopicActivityTest : StandInTest() {


    private fun open(id: Long): TopicActivity {
        val intent = DeepLinkIntentFactory.pathIntent(RuntimeEnvironment.getApplication(), "topics/$id")
        val activity = Robolectric.buildActivity(TopicActivity::class.java, intent).setup().get()
        // Either participant line means the header has loaded; more than six texts means rows
        // below it are bound too.
        waitFor { texts(activity).any { it.endsWith("人参与") || it == "还没有人参与" } && texts(activity).size > 6 }
        return activity
    }

    private fun texts(activity: TopicActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Nothing draws the list in the test, so measure and lay it out by hand; the 6000 px
        // height binds many rows at once.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 6000)
        return views(list).filterIsInstance<TextView>().map { it.text.toString() }
    }

    private fun assertShows(activity: TopicActivity, expected: List<String>) =
        texts(activity).let { assertTrue("$it", it.containsAll(expected)) }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun row(activity: TopicActivity, text: String): View =
        views(activity.findViewById(R.id.recycler_view)).first { it is TextView && it.text == text }
            .let { view -> generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() } }

    private fun tap(activity: TopicActivity, view: View, until: () -> Boolean) {
        view.performClick()
        waitFor(until)
    }

    @Test
    fun theTopicScreenShowsTheTopicAndItsPostsOverTwoPages() {
        StandInServer.reset()
        AccountManager.instance.update(null)
        val activity = open(7001)
        assertEquals(7001L, activity.intent.getLongExtra("id", 0))
        assertShows(activity, listOf("#投票", "下一季你最想学哪门课？", "3 人参与", "设计课", "写作课", "播客课"))

        @Suppress("UNCHECKED_CAST")
        val adapter = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as CardAdapter<Event>
        waitFor { adapter.itemCount > 3 }
        // Asking for the last item makes the paged list load the next page; 16 items are the three
        // header cards, the section event and 12 notes.
        adapter.currentList!!.loadAround(adapter.itemCount - 1)
        waitFor { adapter.itemCount == 16 }
        val events = adapter.currentList!!.toList()
        assertEquals(listOf("cover", "info", "vote"), events.take(3).map { it.style })
        assertEquals("最新评论", events[3].section?.name)
        assertEquals(12, events.count { it.type == "note" && it.note != null })
    }

    @Test
    fun aVoteAndASideChoiceAreCountedByTheStandInAndShown() {
        StandInServer.reset()
        signIn("topic-voter")
        var activity = open(7001)
        // Vote for the second option; its label gains the check mark once the vote is counted.
        tap(activity, row(activity, "写作课")) { texts(activity).contains("写作课 \u221a") }
        // After the vote there are 4 participants; the chosen option's 2 of 4 is 50%, and an
        // option nobody chose shows 0%.
        assertShows(activity, listOf("4 人参与", "2 人 · 50%", "0 人 · 0%"))
        // Reopen so the check reads the vote back from the server, not just the updated screen.
        activity = open(7001)
        assertShows(activity, listOf("写作课 \u221a", "2 人 · 50%", "4 人参与"))

        activity = open(7002)
        // On the side choice 7002, the positive side rises to 2 while the negative stays at 2, so
        // the progress bar sits at 50.
        tap(activity, activity.findViewById(R.id.positive_action)) { texts(activity).contains("会 · 2") }
        assertShows(activity, listOf("不会 · 2"))
        assertEquals(50, activity.findViewById<ProgressBar>(R.id.choice_progress).progress)
        activity = open(7002)
        assertShows(activity, listOf("会 · 2", "不会 · 2"))
    }

    @Test
    fun aTapWhenLoggedOutGoesToLogin() {
        AccountManager.instance.update(null)
        val activity = open(7001)
        row(activity, "设计课").performClick()
        waitFor { false }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertEquals("other", started.getStringExtra("from"))
    }

    @Test
    fun anExpiredTopicShowsResultsAndTakesNoVote() {
        StandInServer.reset()
        signIn("topic-late")
        val activity = open(7003)
        // The expired vote shows only results: 2 of 3 votes rounds to 67% and 1 of 3 to 33%.
        assertShows(activity, listOf("投票已结束", "设计从观察开始", "2 人 · 67%", "1 人 · 33%"))
        // Tapping an option only raises a toast, and the counts stay as they were.
        tap(activity, row(activity, "设计从观察开始")) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("投票已结束", ShadowToast.getTextOfLatestToast())
        assertShows(activity, listOf("2 人 · 67%"))
    }
}
