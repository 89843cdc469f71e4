/*
 * Checks OPML import from file to server. A two-outline file is written to the cache dir and
 * opened by ImporterActivity, which reports how many feeds it imported and stores both on
 * StandInServer under the signed-in user. Started with no uri, the same activity instead asks for
 * a file of any type.
 */
package com.velbelix.masterclass.page.opml

import com.velbelix.masterclass.StandInTest
import android.net.Uri
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.waitFor
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.stub.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImporterActivityTest : StandInTest() {


    @Test
    fun opmlFileWithTwoFeedsIsImported() {
        // Reset first, so the user's feed list holds only what this import adds and its count and
        // order are exact.
        StandInServer.reset()
        val app = RuntimeEnvironment.getApplication()
        signIn("opml")
        val file = File(app.cacheDir, "feeds.opml").apply {
            writeText("""<?xml version="1.0"?><opml version="2.0"><body>
                <outline text="科技" title="科技" type="rss" xmlUrl="https://feeds.example/tech.xml"/>
                <outline text="读书" type="rss" xmlUrl="https://feeds.example/books.xml"/>
                </body></opml>""")
        }

        val activity = Robolectric.buildActivity(ImporterActivity::class.java,
            ImporterActivity.createIntent(app, Uri.fromFile(file))).setup().get()
        val text = activity.findViewById<TextView>(R.id.text)
        // The status text changes after the import ends, so wait for the done prefix before
        // comparing the full text.
        waitFor { text.text.startsWith("已导入") }
        assertEquals("已导入 2 个订阅源", text.text.toString())
        val feeds = StandInServer.store.feeds[AccountManager.instance.getUserId()]!!
        // The second outline has no title attribute, so its title is expected to come from its
        // text attribute, giving 读书.
        assertEquals(listOf("科技", "读书"), feeds.map { it.asJsonObject["title"].asString })

        val picker = Robolectric.buildActivity(ImporterActivity::class.java).setup().get()
        assertEquals("*/*", shadowOf(picker).nextStartedActivityForResult.intent.type)
    }
}
