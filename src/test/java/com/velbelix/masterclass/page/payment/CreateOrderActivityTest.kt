/*
 * Drives the pay flow of CreateOrderActivity against BillingStandIn. pay opens product 8001, waits
 * for the pay button and taps it. It then feeds the started activity's intent back through
 * newIntent and returns the result dialog. BillingStandIn answers unpaid unless a test sets
 * answerPaid, and unpaid clears the flag after each test because the object outlives a single
 * test.
 */
package com.velbelix.masterclass.page.payment

import com.velbelix.masterclass.StandInTest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velbelix.masterclass.R
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.waitFor
import com.velbelix.masterclass.stub.billing.BillingStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CreateOrderActivityTest : StandInTest() {


    @After
    fun unpaid() {
        BillingStandIn.answerPaid = false
    }

    /** Opens the order page of the yearly membership, pays, and hands the payment result back to it. */
    private fun pay(): Pair<CreateOrderActivity, AlertDialog> {
        signIn("buyer")
        val controller: ActivityController<CreateOrderActivity> = Robolectric.buildActivity(
            CreateOrderActivity::class.java, Intent().putExtra("id", 8001L)
        ).setup()
        val activity = controller.get()
        val pay = activity.findViewById<TextView>(R.id.action_main)
        // The pay button stays hidden until the product has loaded, so its visibility marks the
        // order page as ready.
        waitFor { pay.visibility == View.VISIBLE }
        assertEquals("年度会员", activity.findViewById<TextView>(R.id.product_title).text.toString())
        assertEquals("开通年度会员 · 198 元", pay.text.toString())

        pay.performClick()
        var result: Intent? = null
        // Tapping pay starts another activity; its intent is captured here and handed back through
        // newIntent, the way the payment answer returns to the order page.
        waitFor { shadowOf(activity).nextStartedActivity?.also { result = it } != null }
        controller.newIntent(result!!)
        // Run the posted payment answer so the result dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun anUnpaidPaymentShowsTheFailure() {
        val (activity, dialog) = pay()
        assertEquals("支付失败", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("未能完成支付"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After a failure the order page stays open rather than finishing.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aPaidAnswerSetByTheTestShowsTheSuccess() {
        BillingStandIn.answerPaid = true
        val (activity, dialog) = pay()
        assertEquals("支付成功", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idle so the finish triggered by the button has run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
