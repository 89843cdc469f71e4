package com.velbelix.masterclass.page.setting

import com.velbelix.masterclass.StandInTest
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.waitFor
import com.velbelix.masterclass.network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StandInTest() {


    @Test
    fun fontChoicePersistsAndResizesThePreview() {
        val activity = Robolectric.buildActivity(FontSettingActivity::class.java).setup().get()
        val body1 = activity.findViewById<TextView>(R.id.body1)
        // Keep the default size, since the extra-large choice is checked as a multiple of it: size
        // times 1.25, within 0.01 px.
        val size = body1.textSize
        // The font action reveals the size choices, which must be visible before one is tapped.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_font, 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.font_sizes).visibility)

        activity.findViewById<RadioButton>(R.id.font_xlarge).performClick()
        assertEquals(size * 1.25f, body1.textSize, 0.01f)
        // Mode 0 is MODE_PRIVATE, the same file the activity writes the choice to.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("FONT_SETTING", 0)
        assertEquals("xlarge", preferences.getString("FONT_SIZE_KEY", null))
    }

    private fun aboutIntro(): String {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val intro = activity.findViewById<TextView>(R.id.intro)
        // The intro is filled in after a load, so empty text means it has not arrived yet.
        waitFor { intro.text.isNotEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.thanks_title).visibility)
        return intro.text.toString()
    }

    @Test
    fun aboutTextComesFromTheServerElseFromTheAsset() {
        assertTrue(aboutIntro().startsWith("大师课是一个和好老师一起学习的地方"))
        val server = System.getProperty(ApiClient.STAND_IN)
        // Nothing is expected to answer on port 1, so the request fails and the screen falls back
        // to the asset text.
        System.setProperty(ApiClient.STAND_IN, "https://127.0.0.1:1")
        try {
            assertEquals("大师课，和好老师一起学习。\n", aboutIntro())
        } finally {
            System.setProperty(ApiClient.STAND_IN, server)
        }
    }
}
