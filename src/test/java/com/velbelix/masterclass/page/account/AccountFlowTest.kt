/*
 * Walks the sign-in, binding, unlock and profile screens against StandInServer. wechatAnswers
 * imitates the WeChat app by launching WXEntryActivity with a SendAuth response, whose code picks
 * the account the server answers with. Step screens advance through finishStep, and every action
 * is followed by settle so that server replies are applied before the assertions.
 * StandInServer.reset runs before each test, while AccountManager state carries over within a test
 * and is set to null where a signed-out start is needed.
 */
package com.velbelix.masterclass.page.account

import com.velbelix.masterclass.StandInTest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.google.android.material.chip.Chip
import com.esafirm.imagepicker.features.ImagePicker
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.StartApp
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.page.base.LauncherActivity
import com.velbelix.masterclass.stub.server.StandInServer
import com.velbelix.masterclass.wxapi.WXEntryActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest : StandInTest() {


    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = StandInServer.reset()

    /**
     * Twenty rounds of idling plus 100 ms sleeps, about 2 s per settle.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    /** WeChat answers a sign-in request with [code], as the WeChat app does: it starts WXEntryActivity. */
    private fun wechatAnswers(code: String, state: String = "login") {
        // The state defaults to login; the binding test passes bind instead.
        val bundle = Bundle().also { SendAuth.Resp().apply { this.code = code; this.state = state }.toBundle(it) }
        val intent = Intent(app, WXEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_appPackage", "com.tencent.mm")
        StartApp.signWechatAnswer(intent)
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
        settle()
    }

    private fun login(from: String) = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.buildIntent(app, from)).setup().get()

    /**
     * Steps with nothing to type pass no input, and then only the main action is clicked.
     */
    private fun finishStep(activity: StepActivity, input: String? = null) {
        input?.let { activity.findViewById<EditText>(R.id.input).setText(it) }
        activity.findViewById<View>(R.id.action_main).performClick()
        settle()
    }

    /**
     * Reaching main means the step screen is finishing and LauncherActivity is the next started
     * activity.
     */
    private fun assertWentToMain(activity: Activity) {
        assertTrue(activity.isFinishing)
        assertEquals(LauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun onboardingHandsTheChosenListsToLogin() {
        val activity = Robolectric.buildActivity(OnboardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.login).performClick()
        settle()
        val groups = activity.findViewById<ViewGroup>(R.id.lists)
        fun chip(group: Int, i: Int) = (groups.getChildAt(group) as ViewGroup).getChildAt(i).findViewById<Chip>(R.id.icon_chip)
        assertEquals("设计课", chip(0, 0).text.toString())
        // chip(1, 0) is tapped twice, so only the list from chip(0, 0) is passed to login, as id
        // 501.
        listOf<View>(chip(0, 0), chip(1, 0), chip(1, 0), activity.findViewById(R.id.login)).forEach {
            it.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("onboard", login.getStringExtra("from"))
        assertArrayEquals(arrayOf("501"), login.getStringArrayExtra("lists"))
    }

    @Test
    fun firstWechatSignInCreatesTheAccountAndARestartRestoresIt() {
        wechatAnswers("first")
        val account = AccountManager.instance.account.value!!
        assertEquals("微信用户first", account.user!!.name)
        assertTrue(account.user!!.uid > 100000 && account.isBindingWechat)

        (app as FrappuccinoApp).onCreate()
        // Running onCreate again imitates a restart, and the restored account must carry the same
        // token.
        assertEquals(account.token, AccountManager.instance.account.value!!.token)
        var fetched: String? = null
        // The Caller callback runs after fetchAccount's reply and reads the current user's name at
        // that moment.
        AccountManager.instance.fetchAccount(Caller(app) { fetched = AccountManager.instance.currentUser()?.name })
        settle()
        assertEquals("微信用户first", fetched)
    }

    @Test
    fun loggedOutUserSignsInWithWechatThenBindsAPhone() {
        val activity = login("onboard")
        // A signed-out user from onboarding starts at WeChat sign-in, and a new WeChat account
        // then needs a phone.
        assertEquals(LoginStep.LOGIN_WECHAT, activity.currentStep)
        wechatAnswers("new")
        assertEquals(LoginStep.LOGIN_PHONE, activity.currentStep)
        finishStep(activity, "13900000001")
        assertTrue(AccountManager.instance.account.value!!.isBindingPhone)
        assertWentToMain(activity)
    }

    @Test
    fun loggedInUserBindsWhatIsMissingAndMembersFromOnboardingSeeTheMembershipStep() {
        // A signed-in account with only a phone bound starts at BIND_WECHAT and moves on to
        // LOGIN_PHONE after the bind answer.
        AccountManager.instance.update(AccountInfo(token = "t", isBindingPhone = true))
        val phoneUser = login("other")
        assertEquals(LoginStep.BIND_WECHAT, phoneUser.currentStep)
        wechatAnswers("bound", "bind")
        assertEquals(LoginStep.LOGIN_PHONE, phoneUser.currentStep)

        // Signing in as the member and opening login from "other" still asks for a phone, and
        // finishing it goes to main.
        wechatAnswers("member")
        val bind = login("other")
        assertEquals(LoginStep.LOGIN_PHONE, bind.currentStep)
        finishStep(bind, "13900000002")
        assertWentToMain(bind)

        // Only when the member signs in from onboarding does the MEMBERSHIP step come before main.
        AccountManager.instance.update(null)
        val onboard = login("onboard")
        wechatAnswers("member")
        assertEquals(LoginStep.MEMBERSHIP, onboard.currentStep)
        finishStep(onboard)
        assertWentToMain(onboard)
    }

    @Test
    fun aLockedAccountUnlocksByAddingTheInviterOpenProfileBindsAPhone() {
        wechatAnswers("unlock")
        // While locked, UnlockActivity stays open. Its first step leads to ADD_INVITER, and
        // entering inviter 1002 finishes it. Once unlocked, the activity finishes as soon as it is
        // set up.
        AccountManager.instance.updateLock(true)
        val unlock = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        finishStep(unlock)
        assertEquals(LoginStep.ADD_INVITER, unlock.currentStep)
        finishStep(unlock, "1002")
        assertTrue(unlock.isFinishing)

        // OpenProfileActivity asks for a phone first, then OPEN_PROFILE, and after that the
        // current user is public.
        val open = Robolectric.buildActivity(OpenProfileActivity::class.java).setup().get()
        assertEquals(LoginStep.LOGIN_PHONE, open.currentStep)
        finishStep(open, "13900000003")
        assertEquals(LoginStep.OPEN_PROFILE, open.currentStep)
        finishStep(open)
        assertTrue(open.isFinishing && AccountManager.instance.currentUser()!!.isPublic)

        AccountManager.instance.updateLock(false)
        assertTrue(Robolectric.buildActivity(UnlockActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun profileRefusesAnEmptyNameAndUploadsAnAvatar() {
        wechatAnswers("profile")
        val controller = Robolectric.buildActivity(AccountEditProfileActivity::class.java).setup()
        settle()
        // recreate rebuilds the activity, so the fragment is looked up on the new instance
        // returned by get.
        controller.recreate()
        settle()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as AccountEditProfileActivity.AccountEditProfileFragment
        fragment.findPreference<Preference>("editName")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming an empty name shows the refusal toast and leaves the stored name unchanged.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals("微信用户profile", AccountManager.instance.currentUser()!!.name)

        fragment.findPreference<Preference>("uploadAvatar")!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // A picker result without a data URI leaves the progress layout hidden. The result
        // carrying a file URI is then uploaded, and the user's avatar URL contains /files/avatar-.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_layout).visibility)
        val file = File(app.cacheDir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        assertEquals(ImagePicker.RC_IMAGE_PICKER, pick.requestCode)
        assertTrue(AccountManager.instance.currentUser()!!.avatar!!.contains("/files/avatar-"))
    }
}
