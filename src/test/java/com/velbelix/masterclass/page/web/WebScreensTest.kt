/*
 * Checks two web screens. MinaActivity asks before opening a WeChat mini program named after
 * AppFlags.appName and finishes once the user continues. WebActivity's add action turns the page
 * url into an article, then finishes and opens ArticleActivity with the new id.
 */
package com.velbelix.masterclass.page.web

import com.velbelix.masterclass.StandInTest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velbelix.masterclass.R
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebScreensTest : StandInTest() {


    @Test
    fun promptNamesTheMiniProgramAndContinuingCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MinaActivity::class.java).putExtra("path", "pages/index")
        val activity = Robolectric.buildActivity(MinaActivity::class.java, intent).setup().get()
        // The prompt is shown during setup, so it is already the latest dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("即将打开微信小程序「${AppFlags.appName()}」", message)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idle so the finish posted by the button has run before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPageAddedAsArticleOpensIt() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("url", "https://blog.example/posts/slow-reading")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.action_add).performClick()
        // The add ends some time after the tap, and the screen finishes only after starting the
        // article, so wait for the finish before reading the intent.
        waitFor { activity.isFinishing }
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, article.component!!.className)
        // Any positive id is accepted, since the server assigns it.
        assertTrue(article.getLongExtra("id", 0) > 0)
    }
}
