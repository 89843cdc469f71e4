/*
 * Exercises the membership screens under Robolectric: the purchase list, the purchase grid, the
 * membership hub and the redeem screen. Each test first sets the account with signIn and then
 * builds an activity. It waits with waitFor until the product buttons or cards have loaded,
 * clicks, and idles the main looper so posted work runs before the started intent is read from the
 * shadow activity. The redeem test links two activities: the redeem screen's result goes back into
 * the hub through receiveResult, so the hub handles the code as if the system had delivered it.
 */
package com.velbelix.masterclass.page.account

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.payment.CreateOrderActivity
import com.velbelix.masterclass.signIn
import com.velbelix.masterclass.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipTest : StandInTest() {


    @Test
    fun productsAreListedForASignedInUserOnly() {
        // With nobody signed in, the purchase screen finishes itself during setup, so isFinishing
        // is true straight after setup.
        assertTrue(Robolectric.buildActivity(MembershipPurchaseActivity::class.java).setup().get().isFinishing)

        signIn("buyer")
        val activity = Robolectric.buildActivity(MembershipPurchaseActivity::class.java).setup().get()
        val first = activity.findViewById<Button>(R.id.action_product_1)
        // The product buttons stay hidden until the product list has loaded, so their text is read
        // only after waitFor sees the first one visible.
        waitFor { first.visibility == View.VISIBLE }
        assertEquals("开通年度会员 · 198 元", first.text.toString())
        assertEquals("开通 Pro+ 年度会员 · 398 元", activity.findViewById<Button>(R.id.action_product_3).text.toString())

        first.performClick()
        // Idling runs any work the click posted to the main looper, so the order screen has been
        // started before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CreateOrderActivity::class.java.name, started.component!!.className)
        // The order screen gets the chosen product through the long "id" extra; the default 0
        // would show up if the extra were missing.
        assertEquals(8001L, started.getLongExtra("id", 0))
    }

    @Test
    fun theGridSellsTheSelectedProduct() {
        signIn("buyer")
        val activity = Robolectric.buildActivity(MembershipPurchaseGridActivity::class.java).setup().get()
        // The grid builds one card per product, so three cards means the product list has arrived.
        waitFor { activity.productCards.size == 3 }
        val button = activity.findViewById<TextView>(R.id.action_main)
        // Before any click the main button already names the first product, which shows the first
        // card starts out selected.
        assertEquals("开通年度会员 · 198 元", button.text.toString())

        // Clicking the third card moves the selection: the third card becomes selected, the first
        // is cleared, and the main button then orders id 8003.
        activity.productCards[2].containerView.performClick()
        assertTrue(activity.productCards[2].containerView.isSelected)
        assertFalse(activity.productCards[0].containerView.isSelected)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8003L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))
    }

    @Test
    fun theHubOffersPurchaseAndRedeemToANonMemberAndShowsAMembersEndDate() {
        signIn("buyer")
        val activity = Robolectric.buildActivity(MembershipActivity::class.java).setup().get()
        // A signed-in user without membership gets NonMemberFragment in the container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is NonMemberFragment)
        activity.findViewById<View>(R.id.action_purchase).performClick()
        assertEquals(MembershipPurchaseGridActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.action_redeem).performClick()
        // Redeem is started for a result and purchase is a plain start, so each one is read from a
        // different shadow queue.
        assertEquals(MembershipRedeemActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        signIn("member")
        val member = Robolectric.buildActivity(MembershipActivity::class.java).setup().get()
        // Only the prefix is checked, so the test does not depend on the member's exact end date.
        assertTrue(member.findViewById<TextView>(R.id.status).text.startsWith("会员至 2"))
    }

    @Test
    fun onlyAValidRedeemCodeIsReturnedAndTheServersRefusalShown() {
        signIn("buyer")
        val hub = Robolectric.buildActivity(MembershipActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.action_redeem).performClick()
        val started = shadowOf(hub).nextStartedActivityForResult
        // Building the redeem screen from the hub's own request intent lets receiveResult match
        // the result to that request later.
        val activity = Robolectric.buildActivity(MembershipRedeemActivity::class.java, started.intent).setup().get()
        val input = activity.findViewById<EditText>(R.id.redeem_input)
        val button = activity.findViewById<View>(R.id.action_main)

        // A short code with a dash fails the local check, and the screen stays open.
        input.setText("ABC-123")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // A 16-character code of letters and digits passes the local check. The screen then
        // finishes with RESULT_OK and puts the code in the "redeem" extra.
        input.setText("ABCD1234EFGH5678")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ABCD1234EFGH5678", shadowOf(activity).resultIntent.getStringExtra("redeem"))

        // Delivers the result to the hub, which sends the code to the server. The server refuses
        // it, and the refusal text is shown in a toast.
        shadowOf(hub).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("兑换码 ABCD1234EFGH5678 无法兑换：此服务器不兑换任何兑换码", ShadowToast.getTextOfLatestToast())
        // The refusal leaves the account's access unchanged.
        assertFalse(AccountManager.instance.hasFullAccess())
    }
}
