/*
 * Static facts about the running build: platform, device locale, application id, publication id
 * and flavour. It also gives the app name and brand shown to users.
 */
package com.velbelix.masterclass

/**
 * What this build of the app is, as sent with every API request.
 */
object AppInfo {
    /** The app's flags, also reached from here. */
    val AppFlags = com.velbelix.masterclass.config.AppFlags

    fun platform() = "android"

    /**
     * toLanguageTag gives BCP 47 form, for example zh-CN for a Chinese (China) locale.
     */
    fun language(): String = java.util.Locale.getDefault().toLanguageTag()

    fun appId(): String? = com.apps.flutter_course_video.BuildConfig.APPLICATION_ID

    fun publicationId(): String? = PUBLICATION_ID

    /**
     * Builds of the app's other flavour show their own membership card.
     */
    fun isAlternateFlavor() = com.apps.flutter_course_video.BuildConfig.FLAVOR != "qq"

    private const val PUBLICATION_ID = "21689"
}

object AppSettings {
    val appInfo = AppInfo
}

/**
 * The app's name and the brand it grew from, as shown to users.
 */
class AppConfig(val appName: String, val brandName: String)

/**
 * A new AppConfig is built on every read; a held instance keeps the values of the moment it was
 * read.
 */
val appConfig: AppConfig
    get() = AppConfig(AppInfo.AppFlags.appName(), "远帆")
