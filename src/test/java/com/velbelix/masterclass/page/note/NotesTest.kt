/*
 * Checks notes end to end against StandInServer, which is reset before every test. get calls the
 * server with the app's own ApiClient http client, and notesOf reads an article's notes back so a
 * test can confirm what a screen actually sent. The tests open a note through its deep link and
 * add the user's mark, post a new note with text and a photo, refuse an empty note and a
 * logged-out writer, and turn a tap on an article line into a saved note. signIn picks the user,
 * and the user's name shows up in the saved note.
 */
package com.velbelix.masterclass.page.note

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.network.ApiClient
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.page.fragment.FragmentDetailActivity
import com.velbelix.masterclass.raml.ui.MarkableTextView
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.stub.server.StandInServer
import com.velbelix.masterclass.waitFor
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotesTest : StandInTest() {


    private val app = RuntimeEnvironment.getApplication()

    /**
     * The server's notes are cleared before every test, so counts and the newest-first order are
     * not affected by other tests.
     */
    @Before
    fun reset() = StandInServer.reset()

    /**
     * The base URL comes from the ApiClient.STAND_IN system property. The caller must read or
     * close the returned body, and !! fails on a call with no body.
     */
    private fun get(path: String) = ApiClient.instance.httpClient.newCall(Request.Builder().url(System.getProperty(ApiClient.STAND_IN) + path).build()).execute().body!!

    /** The article's notes at the stand-in, newest first. */
    private fun notesOf(docId: Long): List<Note> =
        ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(get("/v2/note.articleAnnotationEvents?doc_id=$docId&max=50").string())!!
            .events.orEmpty().mapNotNull { it.note }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aNoteOpensItsQuoteMarksAndArticleAndTheMarkButtonStoresTheUsersMark() {
        signIn("reader")
        // The note is opened by its path, the way a deep link would open it, with articleShowType
        // passed as a query value.
        val intent = DeepLinkIntentFactory.pathIntent(app, "notes/5001", mapOf("articleShowType" to "1"))
        val activity = Robolectric.buildActivity(FragmentDetailActivity::class.java, intent).setup().get()
        // Waits for both the article headline and the mark count, which may load separately.
        waitFor { activity.text(R.id.headline).isNotEmpty() && activity.text(R.id.mark_text).contains("3") }
        assertEquals("好的设计从认真看开始", activity.text(R.id.quote))
        assertEquals("阿青 等 3 人马克了", activity.text(R.id.mark_text))
        assertEquals("设计从观察开始" to "from 设计课", activity.text(R.id.headline) to activity.text(R.id.from))

        // Marking adds the signed-in user to the front of the list and raises the count from 3 to
        // 4. It also saves a note whose single mark covers p1 from 0 to 10.
        activity.findViewById<View>(R.id.mark).performClick()
        waitFor { activity.text(R.id.mark_text).startsWith("微信用户reader") }
        assertEquals("微信用户reader 等 4 人马克了", activity.text(R.id.mark_text))
        val mine = notesOf(310001).first()
        assertEquals(listOf("p1", "0..10"), mine.marks.single().let { listOf(it.id, "${it.start}..${it.end}") })

        activity.findViewById<View>(R.id.reference).performClick()
        // The condition never holds, so this only gives the looper and background work waitFor's
        // whole limit to run before the started intent is read.
        waitFor { false }
        assertEquals(310001L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewNoteWithTextAndAPhotoReachesTheStandIn() {
        signIn("writer")
        val activity = Robolectric.buildActivity(NewNoteActivity::class.java, Intent(app, NewNoteActivity::class.java).putExtra("doc_id", 310001L)).setup().get()
        activity.findViewById<EditText>(R.id.text_annotation).setText("先看清问题，再动手。")
        // The photo action starts a picker for a result, and the next line answers it with a file
        // URI.
        activity.findViewById<Toolbar>(R.id.app_bar_bottom).menu.performIdentifierAction(R.id.action_photo, 0)
        // The path is relative to the module directory, where the test runs.
        val photo = File("src/main/res/drawable/default_feed.png").absoluteFile
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        activity.findViewById<View>(R.id.action_main).performClick()
        waitFor { activity.isFinishing }

        assertTrue(activity.isFinishing)
        val note = notesOf(310001).first()
        assertEquals("先看清问题，再动手。", note.annotation?.text)
        // The uploaded image's URL is cut down to its path after the host and fetched back, and
        // its bytes must match the file exactly.
        assertArrayEquals(photo.readBytes(), get(note.annotation!!.images.single().url!!.substringAfter("127.0.0.1").substringAfter('/').let { "/$it" }).bytes())
    }

    @Test
    fun anEmptyNoteIsNotSentAndALoggedOutWriterIsSentToLogin() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With nobody signed in, starting a new note goes to LoginActivity instead.
        NewNoteActivity.start(host, 310001L)
        assertEquals(LoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        signIn("writer")
        val count = notesOf(310001).size
        val activity = Robolectric.buildActivity(NewNoteActivity::class.java, Intent(app, NewNoteActivity::class.java).putExtra("doc_id", 310001L)).setup().get()
        // Sending with no text and no photo shows the hint_no_published toast. The screen stays
        // open and the server's note count does not change.
        activity.findViewById<View>(R.id.action_main).performClick()
        waitFor { false }
        assertEquals(app.getString(R.string.hint_no_published), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(count, notesOf(310001).size)
    }

    @Test
    fun aMarkInTheArticleBecomesTheUsersNote() {
        signIn("marker")
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, ArticleActivity.createIntent(app, 310001)).setup().get()
        waitFor { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 3 }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Same tall layout as in ArticleActivityTest, so that every line of the article is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 20000)
        val line = (0 until list.childCount).single { (list.getChildAt(it).findViewById<View>(R.id.text) as? MarkableTextView)?.text?.startsWith("下一讲") == true }
        // The window lays the list out again at its own size: the line is brought into view there.
        val position = list.getChildAdapterPosition(list.getChildAt(line))
        // Scrolling brings the line's holder into the window-sized layout before its position on
        // screen is read.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        val text = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<MarkableTextView>(R.id.text)
        val at = IntArray(2).also { text.getLocationOnScreen(it) }
        val origin = IntArray(2).also { list.getLocationOnScreen(it) }
        // The press lands 20 px right of and 1 px below the line's top-left corner and is shifted
        // into the list's coordinates.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 20f, at[1] + 1f, 0).apply { offsetLocation(-origin[0].toFloat(), -origin[1].toFloat()) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The mark offers a snackbar action, and clicking it saves the mark as the user's note.
        waitFor { activity.findViewById<View>(R.id.snackbar_action) != null }
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        // The saved note belongs to the signed-in marker and holds the same p7 range, 0 to 22,
        // that the tap selected.
        waitFor { notesOf(310001).first().user?.name == "微信用户marker" }
        assertEquals(listOf("p7", 0, 22), notesOf(310001).first().marks.single().let { listOf(it.id, it.start, it.end) })
    }
}
