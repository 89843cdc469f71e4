/*
 * Drives a multi-step sign-in flow. onCreate picks the first step from the login state and the
 * available providers. The step callbacks then decide where each finished or cancelled step leads:
 * goToMain, the membership step, or a handoff to a separate login activity. The isBind flag is set
 * in onCreate and again when a phone binding is required; it changes how the phone and WeChat
 * steps finish, cancel and show the toolbar. The "from", "lists" and "users" extras come in
 * through buildIntent and are passed on whenever another activity is launched.
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor

class LoginActivity : StepActivity(), AnkoLogger {

    companion object {
        /**
         * The lists and users arrays default to empty, and the account extra is only added when
         * info is non-null, so a receiver must treat it as optional.
         */
        fun buildIntent(context: Context, from: String, onboardLists: Array<String> = arrayOf(), onboardUsers: Array<String> = arrayOf(), info: AccountInfo? = null): Intent {
            return context.intentFor<LoginActivity>().apply {
                putExtra("from", from)
                putExtra("lists", onboardLists)
                putExtra("users", onboardUsers)
                info?.let { this.putExtra("account", it) }
            }
        }

        /**
         * This never passes an account, and from defaults to "onboard", the value that enables the
         * BIND_WECHAT recheck and the membership step.
         */
        fun start(context: Context, from: String = "onboard", onboardLists: Array<String> = arrayOf(), onboardUsers: Array<String> = arrayOf()) {

            context.startActivity(buildIntent(context, from = from, onboardLists = onboardLists, onboardUsers = onboardUsers))
        }
    }

    /**
     * True when credentials are being bound to an already signed-in account rather than created by
     * a fresh login; it decides whether LOGIN_PHONE leads to the main screen or into
     * onLoginSuccess.
     */
    private var isBind = false

    /**
     * Only CHINA_LOGIN is intercepted: it forwards the same from, lists and users to the separate
     * login activity and returns true, while every other step returns false.
     */
    override fun onStepStarted(newStep: LoginStep): Boolean {
        return when (newStep) {
            LoginStep.CHINA_LOGIN -> {
                val intent = Intent(this, WandoujiaLoginActivity::class.java)
                intent.putExtra("from", from())
                intent.putExtra("lists", onboardLists().toTypedArray())
                intent.putExtra("users", onboardUsers().toTypedArray())
                startActivity(intent)
                true
            }
            else -> false
        }
    }

    /**
     * Chooses what follows the completed step; steps without a case fall through to the base class
     * handling.
     */
    override fun onStepFinished() {
        when (currentStep) {
            LoginStep.LOGIN_GOOGLE, LoginStep.LOGIN_WECHAT -> {
                onLoginSuccess()
            }
            LoginStep.BIND_WECHAT -> {
                // Only onboarding with WeChat available can repeat the binding step; when no
                // account is loaded (info null) or it is still unbound, the step is shown again
                // and onLoginSuccess is skipped.
                if (from() == "onboard" && AppFlags.isWechatAvailable()) {
                    val info = AccountManager.instance.account.value
                    if (info == null || !info.isBindingWechat) {
                        navigate(LoginStep.BIND_WECHAT)
                        return
                    }
                }
                onLoginSuccess()
            }
            LoginStep.LOGIN_PHONE -> {
                // With isBind the phone step was a binding for an existing login, so the profile
                // and membership checks in onLoginSuccess are skipped.
                if (isBind) {
                    goToMain()
                } else {
                    onLoginSuccess()
                }
            }
            LoginStep.APPLY_UNLOCK -> {
                // A logged-in user is asked for an inviter first; otherwise the flow goes straight
                // to MIGRATED through onUnlockFinished.
                if (AccountManager.instance.isLoggedIn()) {
                    navigate(LoginStep.ADD_INVITER)
                } else {
                    onUnlockFinished()
                }
            }
            LoginStep.ADD_INVITER, LoginStep.VERIFY_UNLOCK -> {
                onUnlockFinished()
            }
            LoginStep.APPLY_UNLOCKED -> {
                if (AccountManager.instance.isLocked) {
                    goToMain()
                } else {
                    AccountManager.instance.updateLock(false)
                }
            }
            LoginStep.MIGRATED -> {
                // consentGiven() can return null, and != false treats null as consent. A member
                // with a negative expireTime is handed to the separate login activity with from
                // set to "prompt", and this activity finishes so back does not return here.
                if (AppFlags.consentGiven() != false &&
                        AppFlags.isMember() && AccountManager.instance.expireTime < 0) {
                    val intent = Intent(this, WandoujiaLoginActivity::class.java)
                    intent.putExtra("from", "prompt")
                    intent.putExtra("lists", onboardLists().toTypedArray())
                    intent.putExtra("users", onboardUsers().toTypedArray())
                    startActivity(intent)
                    finish()
                } else {
                    goToMain()
                }
            }
            else -> {
                super.onStepFinished()
            }
        }
    }

    /**
     * Returns true when this activity handled the cancel for the current step, and false to leave
     * it to the caller.
     */
    override fun onStepCancel(): Boolean {
        when (currentStep) {
            LoginStep.LOGIN_GOOGLE, LoginStep.LOGIN_WECHAT -> {
                finish()
                return true
            }
            LoginStep.BIND_WECHAT -> {
                if (isBind) {
                    // For an existing login, cancelling is only absorbed when phone binding is
                    // required: the account is refreshed and the main screen opened.
                    if (AppFlags.needsPhoneBind()) {
                        AccountManager.instance.refresh()
                        goToMain()
                        return true
                    }
                    return false
                } else {
                    // For a fresh login, cancelling the WeChat binding falls back to Google
                    // sign-in if available, else WeChat sign-in.
                    if (AppFlags.isGoogleAvailable()) {
                        navigate(LoginStep.LOGIN_GOOGLE)
                        return true
                    } else if (AppFlags.isWechatAvailable()) {
                        navigate(LoginStep.LOGIN_WECHAT)
                        return true
                    }
                    return false
                }
            }
            LoginStep.LOGIN_PHONE -> {
                // A phone binding for an existing account is not handled here; during a fresh
                // login, skipping the phone step continues as a successful login.
                if (isBind) {
                    return false
                }
                onLoginSuccess()
                return true
            }
            LoginStep.ADD_INVITER, LoginStep.APPLY_UNLOCK -> {
                onUnlockFinished()
                return true
            }
            LoginStep.VERIFY_UNLOCK -> {
                onUnlockFinished()
                return true
            }
            LoginStep.APPLY_UNLOCKED -> {
                if (AccountManager.instance.isLocked) {
                    return false
                }
                AccountManager.instance.refresh()
                return true
            }
            LoginStep.MIGRATED -> {
                goToMain()
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Routes a completed login in priority order: missing phone binding, then profile, then the
     * membership step for onboarding members, else the main screen. For example, a member from
     * "onboard" whose user is already phone-bound and needs no profile reaches MEMBERSHIP.
     */
    private fun onLoginSuccess() {
        if (AppFlags.needsPhoneBind()) {
            val user = AccountManager.instance.currentUser()
            if (user != null && !user.isBindingPhone) {
                // Set before navigating so that onStepUpdated and the LOGIN_PHONE handlers treat
                // this phone step as a binding.
                isBind = true
                navigate(LoginStep.LOGIN_PHONE)
                return
            }
        }

        if (AppFlags.needsProfile()) {
            navigate(LoginStep.FILL_PROFILE)
            return
        }

        if (AppFlags.isMember()) {
            if (from() == "onboard") {
                navigate(LoginStep.MEMBERSHIP)
            } else {
                goToMain()
            }
        } else {
            goToMain()
        }
    }

    private fun onUnlockFinished() {
        navigate(LoginStep.MIGRATED)
    }

    /**
     * invalidateOptionsMenu runs after every menuMode change so the options menu is rebuilt for
     * the new mode.
     */
    override fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) {
        when (currentStep) {
            LoginStep.BIND_WECHAT -> {
                setToolbarVisible(true)
                menuMode = 2
                invalidateOptionsMenu()
            }
            LoginStep.LOGIN_PHONE -> {
                setToolbarVisible(isBind)
                // A binding shows the toolbar with menu mode 0; a plain phone login hides it and
                // uses mode 1.
                menuMode = if (isBind) 0 else 1
                invalidateOptionsMenu()
            }
            LoginStep.ADD_INVITER,
            LoginStep.APPLY_UNLOCK,
            LoginStep.VERIFY_UNLOCK -> {
                setToolbarVisible(false)
                menuMode = 1
                invalidateOptionsMenu()
            }
            LoginStep.MIGRATED -> {
                setToolbarVisible(false)
                menuMode = 1
                invalidateOptionsMenu()
            }
            LoginStep.LOGIN_GOOGLE, LoginStep.LOGIN_WECHAT -> {
                setToolbarVisible(true)
                menuMode = 0
                invalidateOptionsMenu()
            }
            else -> {
                setToolbarVisible(true)
                menuMode = 0
                invalidateOptionsMenu()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A logged-in user only sees binding steps: WeChat first when available and unbound, then
        // phone when unbound, otherwise the main screen.
        if (AccountManager.instance.isLoggedIn()) {
            isBind = true

            if (AppFlags.isWechatAvailable()) {
                val info = AccountManager.instance.account.value
                if (info != null && !info.isBindingWechat) {
                    navigate(LoginStep.BIND_WECHAT)
                    return
                }
            }

            val info = AccountManager.instance.account.value
            if (info != null && !info.isBindingWechat && AppFlags.isWechatAvailable()) {
                navigate(LoginStep.BIND_WECHAT)
            } else {
                val info = AccountManager.instance.account.value
                if (info != null && !info.isBindingPhone) {
                    navigate(LoginStep.LOGIN_PHONE)
                } else {
                    goToMain()
                }
            }
        } else {
            isBind = false

            // A new user starts at Google sign-in, else WeChat, else phone, depending on which
            // providers AppFlags reports as available.
            val initStep: LoginStep
            if (AppFlags.isGoogleAvailable()) {
                initStep = LoginStep.LOGIN_GOOGLE
            } else if (AppFlags.isWechatAvailable()) {
                initStep = LoginStep.LOGIN_WECHAT
            } else {
                initStep = LoginStep.LOGIN_PHONE
            }

            navigate(initStep)
        }
    }
}
