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

    fun isFirstLaunch() = UpdatesHolder.instance.firstLaunchVc == UpdatesHolder.instance.currentVc

    /**
     * The new home page and the in-app upgrade check are on in this build.
     */
    fun hasNewFeature() = true

    fun channelPrefix() = ViewUtils.getChannel(FrappuccinoApp.getApp()) + "_"

    fun isProfileRequired() = false

    fun needsProfile() = isProfileRequired() && !AccountManager.instance.profileFilled

    fun isWechatAvailable() = true

    fun isGoogleAvailable() = false

    fun needsPhoneBind() = true

    fun isMember() = AccountManager.instance.account.value?.membership?.let { it.isPro() && !it.isExpired() } == true

    /**
     * The user's answer to the data-use consent, or null when never asked.
     */
    fun consentGiven(): Boolean? = AccountManager.instance.preferences().let {
        if (it.contains("consent")) it.getBoolean("consent", false) else null
    }
}
