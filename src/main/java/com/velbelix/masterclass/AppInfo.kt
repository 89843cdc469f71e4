package com.velbelix.masterclass

/**
 * What this build of the app is, as sent with every API request.
 */
object AppInfo {
    /** The app's flags, also reached from here. */
    val AppFlags = com.velbelix.masterclass.config.AppFlags

    fun platform() = "android"

    fun language(): String = java.util.Locale.getDefault().toLanguageTag()

    fun appId(): String? = com.apps.flutter_course_video.BuildConfig.APPLICATION_ID

    fun publicationId(): String? = PUBLICATION_ID

    private const val PUBLICATION_ID = "21689"
}

object AppSettings {
    val appInfo = AppInfo
}
