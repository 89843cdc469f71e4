/*
 * Drives LauncherActivity under Robolectric from its different entry intents. A launcher intent
 * first shows the terms dialog, and what follows depends on the stored "accept-terms" value, the
 * signed-in account and its onboardVersion. For an onboarded member, the home fragment is shown
 * and an upgrade dialog follows. Accepting it asks for storage permission, and granting the
 * permission enqueues one download. VIEW and SEND intents are passed on to the article screen or
 * the importer instead of starting the normal launch.
 */
package com.velbelix.masterclass.page.base

import com.velbelix.masterclass.StandInTest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.Manifest
import android.net.Uri
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.page.opml.ImporterActivity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.account.StepActivity
import com.velbelix.masterclass.page.home.HomeFragment
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.waitFor

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest : StandInTest() {


    /**
     * Builds the launcher the way the home screen starts it, with ACTION_MAIN and the launcher
     * category.
     */
    private fun launch() = Robolectric.buildActivity(
        LauncherActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    @Test
    fun firstLaunchAsksForTheTermsThenShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FrappuccinoApp)
        val activity = launch()
        // On first launch the terms dialog shows the text of the privacy.txt asset exactly, and
        // the splash stays hidden until the terms are accepted.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val terms = app.resources.assets.open("privacy.txt").bufferedReader().readText()
        assertEquals(terms, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Accepting stores a positive "accept-terms" value; the later tests preset 1 to skip the
        // dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("accept-terms", 0L) > 0L)
        // A new user has not onboarded, so the splash shows instead of the content.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        // The welcome view stays hidden alongside the splash.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome).visibility)
    }

    @Test
    fun refusingTheTermsClosesTheApp() {
        val activity = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Refusing the terms finishes the launcher.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anOnboardedUserGetsTheHomePageAndTheUpgradeDownloadsOnPermission() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the value is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("accept-terms", 1L).commit()
        signIn("member")
        // Setting onboardVersion to the current ONBOARD_VERSION skips onboarding, so the home page
        // is shown directly.
        AccountManager.instance.onboardVersion = StepActivity.ONBOARD_VERSION
        val activity = launch()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)

        // The upgrade dialog appears only after an asynchronous upgrade check, hence the wait.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting records the time in "check-app-upgrade" and asks for storage write permission
        // before any download starts.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("check-app-upgrade", 0L) > 0L)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        // The permission result is passed straight to the activity, as the system would deliver it
        // after a grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // Shadow requests are looked up by id, so ids 0 to 9 are scanned to find the single
        // request without assuming its id.
        assertEquals(activity.upgradeResponse!!.downloadUrl, shadowOf((0L..9L).mapNotNull { downloads.getRequest(it) }.single()).uri.toString())
    }

    @Test
    fun linksOpenTheirScreensAndSharedFilesTheImporter() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("accept-terms", 1L).commit()
        // A VIEW link opens ArticleActivity with the article id in the "id" extra, and the
        // launcher stays open.
        val link = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/a/310001/"))).setup().get()
        val opened = shadowOf(link).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, opened.component!!.className)
        assertEquals(310001L, opened.getLongExtra("id", 0L))
        assertFalse(link.isFinishing)

        val file = Uri.parse("content://files/feeds.opml")
        // A SEND with a stream passes the stream on as the importer's data, and the launcher
        // finishes.
        val shared = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file)).setup().get()
        val importer = shadowOf(shared).nextStartedActivity
        assertEquals(ImporterActivity::class.java.name, importer.component!!.className)
        assertEquals(file, importer.data)
        assertTrue(shared.isFinishing)
    }
}
