package com.velbelix.masterclass.page.base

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private fun launch() = Robolectric.buildActivity(
        LauncherActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    @Test
    fun firstLaunchAsksForTheTermsThenShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FrappuccinoApp)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val terms = app.resources.assets.open("privacy.txt").bufferedReader().readText()
        assertEquals(terms, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("accept-terms", 0L) > 0L)
        // A new user has not onboarded, so the splash shows instead of the content.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome).visibility)
    }

    @Test
    fun refusingTheTermsClosesTheApp() {
        val activity = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
