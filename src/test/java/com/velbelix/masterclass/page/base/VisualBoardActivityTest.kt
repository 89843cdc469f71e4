/*
 * Checks the visual board screen. It logs text view heights once its views are measured, and its
 * mark button switches to an animated icon on the first click and back on the second. It does not
 * extend StandInTest, so nothing is signed in.
 */
package com.velbelix.masterclass.page.base

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Looper
import com.google.android.material.button.MaterialButton
import com.velbelix.masterclass.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VisualBoardActivityTest {

    @Test
    fun theMarkButtonTogglesAndTextHeightsAreLogged() {
        val activity = Robolectric.buildActivity(VisualBoardActivity::class.java).setup().get()
        // Idling lets the work posted after setup run and write the height log line.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("text view height is") })

        val mark = activity.findViewById<MaterialButton>(R.id.action_mark)
        mark.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first click gives the button an AnimatedVectorDrawable icon; the second click
        // replaces it with a non-animated one.
        assertTrue(mark.icon is AnimatedVectorDrawable)
        mark.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(mark.icon is AnimatedVectorDrawable)
    }
}
