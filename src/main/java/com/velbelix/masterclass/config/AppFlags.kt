/*
 * Answers build and account questions for the rest of the app. Most answers are constants fixed
 * for this build. The rest read state each time they are called: app resources, default or account
 * shared preferences, AccountManager and UpdatesHolder. Those must be set up before any of these
 * checks run.
 */
package com.velbelix.masterclass.config

import android.preference.PreferenceManager
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.feature.updates.UpdatesHolder
import com.velbelix.masterclass.util.ViewUtils

/**
 * What this build and this user may see and must do. The build is the China one: sign-in goes
 * through WeChat, a phone must be bound, and the privacy terms are asked for on first start.
 */
object AppFlags {

    fun appName(): String = FrappuccinoApp.getApp().getString(R.string.app_name)

    fun needsPrivacyPrompt() = true

    /**
     * The welcome page the user kept, or null.
     */
    fun savedWelcome(): String? = PreferenceManager.getDefaultSharedPreferences(FrappuccinoApp.getApp())
        .getString("saved_welcome", null)

    /**
     * UpdatesHolder.instance is lateinit, so this throws if it was never assigned. The result is
     * true as long as the running version code equals the one recorded at first launch.
     */
    fun isFirstLaunch() = UpdatesHolder.instance.firstLaunchVc == UpdatesHolder.instance.currentVc

    /**
     * The new home page and the in-app upgrade check are on in this build.
     */
    fun hasNewFeature() = true

    /**
     * For example, channel "store" gives "store_".
     */
    fun channelPrefix() = ViewUtils.getChannel(FrappuccinoApp.getApp()) + "_"

    fun isProfileRequired() = false

    /**
     * Since isProfileRequired is false, the && short-circuits and AccountManager is never read
     * here, so this is always false.
     */
    fun needsProfile() = isProfileRequired() && !AccountManager.instance.profileFilled

    fun isWechatAvailable() = true

    fun isGoogleAvailable() = false

    fun needsPhoneBind() = true

    /**
     * A missing account or membership gives null, which is not true, so the result is false. Both
     * pro and pro-plus levels count, but only while isExpired is false.
     */
    fun isMember() = AccountManager.instance.account.value?.membership?.let { it.isPro() && !it.isExpired() } == true

    /**
     * The user's answer to the data-use consent, or null when never asked.
     */
    fun consentGiven(): Boolean? = AccountManager.instance.preferences().let {
        // contains is checked first, so a stored false can be told apart from a key that was never
        // written; the default false is never what is returned.
        if (it.contains("consent")) it.getBoolean("consent", false) else null
    }

    /**
     * The signed-in user's public profile page.
     */
    fun publicProfileUrl(): String = AccountManager.instance.currentUser()?.userProfileUrl ?: "https://web.example/"

    /**
     * Article pages end with a footer and then the newest comments.
     */
    val isFooterEnabled = true

    val isCommentsEnabled = true

    /**
     * Notes have replies, and the reply bar.
     */
    val appFeatures = true

    /**
     * This build is the app itself, not a page embedded in another app.
     */
    fun isInApp() = false

    fun isLogoEnabled() = true

    fun isLegacyLayout() = false

    /**
     * The whole app runs in FULL mode in this build.
     */
    fun currentMode() = AppMode.FULL

    fun isSubscriptionEnabled() = true

    /**
     * The names of the WeChat mini programs the app hands over to, by their user name; the app's
     * own one when none is named.
     */
    fun minaNames(): Map<String?, String> = mapOf(null to appName())
}

/**
 * FULL shows every count and action; LITE a reading-only app.
 */
enum class AppMode { FULL, LITE }

fun isBottomBarEnabled() = true
