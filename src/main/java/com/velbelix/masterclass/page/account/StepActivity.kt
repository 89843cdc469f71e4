/*
 * Holds the flow shared by the step screens. goToStep sets currentStep and redraws the title,
 * description and input, and the main button dispatches on currentStep. The account observer and
 * submitted requests call onStepFinished, whose default leaves for the main screen. Subclasses
 * steer the flow through the open hooks and menuMode. They must call goToStep before the main
 * button is used, because onAction reads currentStep unchecked, while the observer and the back
 * press check that it is set.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import app.main.core.account.AccountUploadCallback
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.account.WechatContext
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.page.base.LauncherActivity
import com.velbelix.masterclass.util.toVisibility
import org.jetbrains.anko.toast

/**
 * A screen that walks through LoginSteps one at a time. Each step shows its title with an action
 * that does the step's work and then finishes it, and a way out that cancels it; the subclass
 * decides what comes next. The WeChat steps ask WeChat and finish once the account that
 * wxapi.WXEntryActivity stores is signed in (or bound); the steps with an input send it to the
 * server and store the account it answers with.
 */
open class StepActivity : AppCompatActivity() {

    lateinit var currentStep: LoginStep

    /** 0: no menu; 1: a skip item; 2: a later item. Both items cancel the step. */
    var menuMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.action_main).setOnClickListener { onAction() }
        findViewById<Button>(R.id.action_secondary).setOnClickListener { onBackPressed() }
        // Registered before any step exists; the guard in onAccountChanged ignores values that
        // arrive before goToStep.
        AccountManager.instance.account.observe(this) { onAccountChanged(it) }
    }

    private fun onAction() {
        // The input is read for every step, including those whose input is hidden and empty.
        val text = findViewById<EditText>(R.id.input).text.toString()
        // Steps with no case here, such as UNLOCK or MEMBERSHIP, finish at once.
        when (currentStep) {
            LoginStep.LOGIN_WECHAT -> sendAuth("login")
            LoginStep.BIND_WECHAT -> sendAuth("bind")
            LoginStep.LOGIN_PHONE -> submit(ApiRequest.builder("/v1/account.authByPhone").param("phone", text).build())
            LoginStep.FILL_PROFILE -> submit(ApiRequest.builder("/v1/account.updateName").param("name", text).build())
            LoginStep.ADD_INVITER -> submit(ApiRequest.builder("/v1/account.addInviter").param("inviter", text).build())
            LoginStep.OPEN_PROFILE -> submit(ApiRequest.api("/v1/account.openProfile"))
            else -> onStepFinished()
        }
    }

    private fun sendAuth(state: String) {
        // A failed auth request only shows a hint. A successful one finishes later, when the
        // account observer sees the result.
        if (!WechatContext(this).auth(state)) toast(getString(R.string.hint_wechat_unavailable))
    }

    private fun submit(request: ApiRequest) {
        // The step is captured at send time so the answer finishes only that step. If the user
        // moved from ADD_INVITER to another step before the reply, nothing advances.
        val step = currentStep
        val caller = Caller(this) { result ->
            if (result.ok) {
                // A filled profile is flagged in memory, and its time is saved under
                // filled_profile, before the step finishes.
                if (step == LoginStep.FILL_PROFILE) {
                    AccountManager.instance.profileFilled = true
                    AccountManager.instance.preferences().edit().putLong("filled_profile", System.currentTimeMillis()).apply()
                }
                if (currentStep == step) onStepFinished()
            } else {
                toast(result.error?.desc ?: getString(R.string.error_request))
            }
        }
        Caller(this, AccountUploadCallback(AccountManager.instance, caller)).send<AccountResponse>(request)
    }

    private fun onAccountChanged(info: AccountInfo?) {
        if (!::currentStep.isInitialized) return
        // Only the two WeChat steps react. Login finishes once a token exists, and binding once
        // isBindingWechat is true; other steps ignore account changes.
        if ((currentStep == LoginStep.LOGIN_WECHAT && info?.token != null) ||
                (currentStep == LoginStep.BIND_WECHAT && info?.isBindingWechat == true)) {
            onStepFinished()
        }
    }

    fun navigate(step: LoginStep) = goToStep(step)

    /**
     * Starts step unless [onStepStarted] handles it elsewhere; the step is current before
     * [onStepUpdated] runs.
     */
    fun goToStep(step: LoginStep) {
        // A step the subclass takes over leaves currentStep and the views untouched.
        if (onStepStarted(step)) return
        // On the first call there is no earlier step, so oldStep equals step.
        val oldStep = if (::currentStep.isInitialized) currentStep else step
        currentStep = step
        // Indexed by ordinal, so each string array needs an entry for every LoginStep, in
        // declaration order.
        findViewById<TextView>(R.id.title).text = resources.getStringArray(R.array.login_steps)[step.ordinal]
        findViewById<TextView>(R.id.desc).text = resources.getStringArray(R.array.login_step_descs)[step.ordinal]
        // Only the phone, name and inviter steps take input; 0 means no hint and hides the field.
        val hint = when (step) {
            LoginStep.LOGIN_PHONE -> R.string.hint_input_phone
            LoginStep.FILL_PROFILE -> R.string.hint_input_name
            LoginStep.ADD_INVITER -> R.string.hint_input_inviter
            else -> 0
        }
        findViewById<EditText>(R.id.input).apply {
            isVisible = hint != 0
            // Cleared on every step, so text typed for one step is not sent for the next.
            setText("")
            if (hint != 0) setHint(hint)
        }
        onStepUpdated(oldStep, step)
    }

    /** True when the step is handled elsewhere and is not shown here. */
    open fun onStepStarted(newStep: LoginStep): Boolean = false

    open fun onStepFinished() = goToMain()

    /** True when the cancel was handled. */
    open fun onStepCancel(): Boolean = false

    open fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) = Unit

    /**
     * Done: the user counts as onboarded and the app's main screen opens in place of this one.
     */
    fun goToMain() {
        val accountManager = AccountManager.instance
        // The onboard version is written, in memory and in preferences, only when the user is not
        // yet onboarded.
        if (!accountManager.isOnboarded()) {
            accountManager.onboardVersion = ONBOARD_VERSION
            accountManager.preferences().edit().putInt("onboard_version", ONBOARD_VERSION).apply()
        }
        // This screen finishes right after, so back does not return to it.
        LauncherActivity.start(this, true)
        finish()
    }

    /**
     * Missing extras read as an empty string or empty lists.
     */
    fun from(): String = intent.getStringExtra("from") ?: ""

    fun onboardLists(): List<String> = intent.getStringArrayExtra("lists")?.toList() ?: emptyList()

    fun onboardUsers(): List<String> = intent.getStringArrayExtra("users")?.toList() ?: emptyList()

    fun setToolbarVisible(visible: Boolean) {
        findViewById<View>(R.id.toolbar).visibility = visible.toVisibility()
    }

    fun setBackVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Read when the menu is built, so a later change shows only once the menu is created
        // again.
        when (menuMode) {
            1 -> menu.add(Menu.NONE, R.id.action_skip, Menu.NONE, R.string.action_skip)
            2 -> menu.add(Menu.NONE, R.id.action_skip, Menu.NONE, R.string.action_later)
        }
        menu.findItem(R.id.action_skip)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_skip) {
            // The item is consumed whether or not onStepCancel handled it.
            onStepCancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The default back runs before any step is set, or when the subclass does not handle the
        // cancel.
        if (!::currentStep.isInitialized || !onStepCancel()) {
            super.onBackPressed()
        }
    }

    companion object {
        const val ONBOARD_VERSION = 2
    }
}
