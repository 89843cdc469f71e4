package com.velbelix.masterclass.page.share

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.share.WbShareHandler
import com.velbelix.masterclass.action.ShareTarget
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.share.ShareManager
import com.velbelix.masterclass.stub.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest : StandInTest() {


    @Test
    fun markSharedToWeiboHandsTheWebPageToTheSdk() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShareManager.shareMarkEvent(host, Event(type = "note", note = Note(id = 5001, title = "一篇文章", snippet = "标记的文字")))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val intent = shadowOf(host).nextStartedActivity

        val activity = Robolectric.buildActivity(ShareToWeiboActivity::class.java, intent).setup().get()
        // The last message sent through the handler carries the web page, whose url is built from
        // the note id 5001.
        val page = WbShareHandler.messages.last().mediaObject as WebpageObject
        assertEquals("一篇文章", page.title)
        assertEquals("https://web.example/notes/5001/", page.actionUrl)

        val request = shadowOf(activity).nextStartedActivityForResult
        // An error code of 0 in the result counts as success, which finishes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(WbShareHandler.EXTRA_ERR_CODE, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noteVideoIsPolledUntilFinishedThenDownloaded() {
        // Reset the server so state left by earlier tests does not change the polling.
        StandInServer.reset()
        val intent = ShareTarget(type = "note", noteId = "5001")
            .putInto(Intent(RuntimeEnvironment.getApplication(), SaveNoteVideoActivity::class.java))
        val activity = Robolectric.buildActivity(SaveNoteVideoActivity::class.java, intent).setup().get()
        // Up to 100 rounds of 500 ms of looper time plus a 50 ms real sleep for background work;
        // once the activity finishes, the remaining rounds do nothing.
        repeat(100) {
            if (activity.isFinishing) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        assertTrue(activity.isFinishing)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // The first of the ids 0 to 3 that holds a request is taken, and its uri must name the
        // video file of note 5001.
        assertTrue(shadowOf((0L..3L).firstNotNullOf { downloads.getRequest(it) }).uri.toString().endsWith("/files/note-video-5001.mp4"))
    }
}
