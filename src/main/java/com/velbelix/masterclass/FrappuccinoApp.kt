/*
 * Builds the app-wide singletons once, in the main process only, when the application starts.
 * onCreate runs a fixed sequence: the device id and event tracker, the API client, account state
 * restored from shared preferences, the Intercom support client, install-version bookkeeping,
 * notification channels, update checks, the data stores, font and theme settings, and then the
 * router. Each object is published through its class's static instance field, and later steps read
 * earlier ones through those fields, so the order of steps matters. For example, the launch event
 * needs EventTracker.instance, and the version bookkeeping needs AccountManager.instance. The
 * companion keeps the application so that code without a Context can reach it.
 */
package com.velbelix.masterclass

import android.app.Application
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.WebStorage

import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.model.Category
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson

import io.intercom.android.sdk.Intercom

import kotlin.random.Random

import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.analytics.EventTracker
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.feature.updates.UpdatesHolder
import com.velbelix.masterclass.network.ApiClient
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.ViewUtils
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import lib.app.core.account.UserState
import lib.app.core.appearance.FontSettings
import lib.app.core.common.NotificationChannels
import lib.app.core.data.ArticleStore
import lib.app.core.data.BookmarkStore
import lib.app.core.data.CourseStore
import lib.app.core.data.FeedStore
import lib.app.core.data.ProgressStore
import lib.app.core.data.VideoStore
import lib.app.core.navigation.Router
import lib.app.core.store.TrackingStore
import lib.app.core.support.Logger
import lib.app.core.support.LoggerObserver
import lib.app.core.update.UpdateChecker
import lib.app.core.update.UpdateObserver

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

class FrappuccinoApp : Application(), AnkoLogger {

    override fun onCreate() {
        super.onCreate()

        // This is assigned first so that getApp() works for everything constructed below, since
        // the field is lateinit and reading it earlier throws
        // UninitializedPropertyAccessException.
        app = this

        // From API 28 the platform call returns the process name. Older versions call the hidden
        // ActivityThread method by reflection, and if that throws, the main process name is
        // assumed, so initialization then goes ahead as in the main process.
        val currentProcessName: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                val activityThread = Class.forName("android.app.ActivityThread")
                val method = activityThread.getDeclaredMethod("currentProcessName")

                method.invoke(null).toString()

            } catch (ignore: Exception) {
                "com.velbelix.masterclass"
            }
        }

        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "current process $currentProcessName")
        }

        // Any other process of the app returns here and builds none of the singletons, so their
        // static instance fields stay unassigned in that process.
        if (currentProcessName != "com.velbelix.masterclass") {
            if (Log.isLoggable(tag, Log.INFO)) {
                Log.i(tag, "in other process, not init any. $currentProcessName")
            }
            return
        }

        //infra

        val tracker = EventTracker(
                this,
                "magazine",
                ViewUtils.getChannel(this)
        )
        // A stored id is reused only when it has exactly 40 characters, the length the generator
        // below produces. Any other value, or none, gets a fresh id that is then saved.
        val storedDeviceId = PreferenceManager.getDefaultSharedPreferences(tracker.context)
                .getString("deviceId", null)
        val deviceId: String
        if (storedDeviceId != null && storedDeviceId.length == 40) {
            deviceId = storedDeviceId
            val trackerTag = tracker.loggerTag
            if (Log.isLoggable(trackerTag, Log.INFO)) {
                Log.i(trackerTag, "load udid $deviceId")
            }
        } else {
            // four random 32-bit blocks followed by their sum as a checksum block
            var generated = ""
            var sum = 0L
            for (i in 0 until 4) {
                // The upper bound is exclusive, so each block lies in 0..ffffffff and pads to
                // exactly 8 hex digits. Four blocks give 32 characters.
                val block = Random.nextLong(0L, 4294967296L)
                sum += block
                generated += block.toString(16).padStart(8, '0')
            }
            // The checksum block is the sum of the four blocks modulo 2^32, padded to 8 digits,
            // which makes 40 in total. For example, blocks ffffffff, 00000001, 0 and 0 sum to
            // 100000000 hex, which wraps to 0 and appends 00000000.
            deviceId = generated + (sum % 4294967296L).toString(16).padStart(8, '0')
            val trackerTag = tracker.loggerTag
            if (Log.isLoggable(trackerTag, Log.INFO)) {
                Log.i(trackerTag, "generate udid $deviceId")
            }
            PreferenceManager.getDefaultSharedPreferences(tracker.context)
                    .edit().putString("deviceId", deviceId).apply()
        }
        // The id is set before the tracker is published, so the launch event tracked after account
        // setup already carries it.
        tracker.deviceId = deviceId
        EventTracker.instance = tracker

        //manager
        val apiClient = ApiClient(this)
        ApiClient.instance = apiClient

        val accountManager = AccountManager(this)
        accountManager.firebaseAuth = FirebaseAuth.getInstance()

        val sp = accountManager.preferences()

        // When this is true, the stored account JSON is not loaded below, and the user starts
        // signed out.
        var forceClear = false
        if (AppFlags.isProfileRequired()) {

            // Any stored value above zero counts as filled. A missing key reads as 0 and therefore
            // counts as not filled.
            accountManager.profileFilled = 0L < sp.getLong("filled_profile", 0L)

            // An unfilled profile clears the in-memory account, the stored copy and all WebView
            // storage, so nothing from the earlier session remains.
            if (!accountManager.profileFilled) {
                forceClear = true

                // force clear account
                accountManager.account.value = null
                accountManager.clearStoredAccount()

                // clear web storage
                WebStorage.getInstance().deleteAllData()

                val accountTag = accountManager.loggerTag
                if (Log.isLoggable(accountTag, Log.INFO)) {
                    Log.i(accountTag, "force clear account")
                }
            }
        }

        if (!forceClear) {
            // load account from local storage
            val text = sp.getString("account", null)
            // A missing "account" key means nobody is logged in. A JSON parse failure is only
            // logged and leaves the account value as it was.
            if (text != null) {
                try {
                    val account = accountManager.gson.fromJson(text, AccountInfo::class.java)
                    accountManager.debug("load account success, ${account.user?.uid} login")
                    accountManager.account.value = account
                } catch (e: Exception) {
                    accountManager.error("load account failed", e)
                }

            } else {
                // init with empty account

                accountManager.account.value = null
                accountManager.debug("load account skip, not login")
            }

        }

        accountManager.onboardVersion = sp.getInt("onboard_version", 0)
        // The legacy boolean only matters here. If it is true, the version becomes 1; otherwise
        // the value read above stays, so 0 with no flag remains 0.
        if (accountManager.onboardVersion < 2) {
            // v1 的兼容
            if (sp.getBoolean("onboard", false)) {
                accountManager.onboardVersion = 1
            }
        }

        // The value -1 means the key was never written.
        accountManager.onboardWandoujia = sp.getLong("onboard_wandoujia", -1)

        accountManager.reloadState(null)
        // The selected category is kept as JSON and parsed with a fresh Gson. When the key is
        // absent, the profile gets null for it.
        accountManager.profile = UserState(
                sp.getBoolean("check_unread", false),
                sp.getString("select_category_info", null)?.let {
                    Gson().fromJson(it, Category::class.java)
                }
        )
        AccountManager.instance = accountManager


        // This relies on EventTracker.instance having been assigned above, so it cannot move ahead
        // of the tracker setup.
        EventTracker.instance.track("launch", null)


        val logger = Logger(this)
        // In-app messages are hidden from startup. A user who is already logged in is registered
        // at once, and later account changes reach the logger through an observer. That observer
        // has no lifecycle owner, so it stays registered for the life of the process.
        Intercom.initialize(logger.application, Logger.apiKey, Logger.appId)
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE)

        if (AccountManager.instance.isLoggedIn()) {
            logger.registerUser()
        }
        AccountManager.instance.account.observeForever(LoggerObserver(logger))

        Intercom.client().addUnreadConversationCountListener(logger.listener)
        Logger.instance = logger


        // updates
        val updatesHolder = UpdatesHolder(this)
        updatesHolder.let {
            it.firstLaunchVc = PreferenceManager.getDefaultSharedPreferences(it.context)
                    .getLong("first_launch_vc", 0L)
            it.currentVc = ViewUtils.getVersionCode(it.context)
            val holderTag = it.loggerTag
            if (Log.isLoggable(holderTag, Log.INFO)) {
                Log.i(holderTag, "user install app at version ${it.firstLaunchVc}, current is ${it.currentVc}")
            }
            // A first-launch version of 0 means none has been recorded yet. Users the account
            // manager reports as old get a fixed version code, everyone else gets the current one,
            // and the result is saved so this branch runs once per install.
            if (it.firstLaunchVc == 0L) {
                it.firstLaunchVc =
                        if (AccountManager.instance.isOldUser()) {
                            val fixTag = it.loggerTag
                            if (Log.isLoggable(fixTag, Log.INFO)) {
                                Log.i(fixTag, "fix install app version for old user")
                            }
                            1000032L
                        } else {
                            it.currentVc
                        }
                PreferenceManager.getDefaultSharedPreferences(it.context)
                        .edit().putLong("first_launch_vc", it.firstLaunchVc).apply()
            }
            // This is overwritten on every launch, unlike first_launch_vc.
            PreferenceManager.getDefaultSharedPreferences(it.context)
                    .edit().putLong("last_launch_vc", it.currentVc).apply()
        }
        UpdatesHolder.instance = updatesHolder

        // Channels and groups exist only on API 26 and later. The group is created first because
        // the "star" channel below is passed its id "subscribe".
        NotificationChannels.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val groupName = getString(R.string.tag_subscribed)
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .createNotificationChannelGroup(
                                NotificationChannelGroup("subscribe", groupName)
                        )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannelInGroup(
                        this@FrappuccinoApp, "star",
                        getString(R.string.notification_channel_hint_subscribe_update),
                        NotificationManager.IMPORTANCE_HIGH,
                        getString(R.string.notification_channel_desc_subscribe_update),
                        "subscribe"
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(
                        this@FrappuccinoApp, "ops",
                        getString(R.string.notification_channel_hint_high_quality_content),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        getString(R.string.notification_channel_desc_high_quality_content)
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(
                        this@FrappuccinoApp, "interaction",
                        getString(R.string.notification_channel_hint_interactive),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        getString(R.string.notification_channel_desc_interactive)
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(
                        this@FrappuccinoApp, "follow",
                        getString(R.string.notification_channel_hint_follow),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        getString(R.string.notification_channel_desc_follow)
                )
            }
        }

        val updateChecker = UpdateChecker(this)
        // A logged-in user is checked immediately. Otherwise UpdateObserver is attached to the
        // account LiveData and receives every later account value.
        if (AccountManager.instance.isLoggedIn()) {
            updateChecker.prepare()
            updateChecker.check()
        } else {
            AccountManager.instance.account.observeForever(UpdateObserver(updateChecker))
        }
        UpdateChecker.instance = updateChecker

        // Each store receives the application as its context and is published right after
        // construction.
        val trackingStore = TrackingStore(this)
        TrackingStore.instance = trackingStore

        val feedStore = FeedStore(this)
        FeedStore.instance = feedStore

        val articleStore = ArticleStore(this)
        ArticleStore.instance = articleStore

        val courseStore = CourseStore(this)
        CourseStore.instance = courseStore

        val progressStore = ProgressStore(this)
        ProgressStore.instance = progressStore

        val bookmarkStore = BookmarkStore(this)
        BookmarkStore.instance = bookmarkStore

        val videoStore = VideoStore(this)
        VideoStore.instance = videoStore

        val fontSetting = FontSettings()
        // A missing size key, or one with no entry in sizes, falls back to the "default" entry.
        // Both settings come from the private FONT_SETTING preferences file, and typeFace stays
        // null if it was never saved.
        fontSetting.currentFontSize = fontSetting.sizes[
                getSharedPreferences(
                        "FONT_SETTING",
                        Context.MODE_PRIVATE
                ).getString(
                        "FONT_SIZE_KEY",
                        null
                )
        ] ?: fontSetting.sizes["default"]
        fontSetting.typeFace = getSharedPreferences(
                "FONT_SETTING",
                Context.MODE_PRIVATE
        ).getString(
                "TYPE_FACE_KEY",
                null
        )
        FontSettings.instance = fontSetting

        val themeColors = ThemeColors(this)
        ThemeColors.instance = themeColors

        val router = Router(this)
        // This sets the player manager class that PlayerFactory will use, before the router is
        // published.
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

        Router.instance = router

    }

    companion object {
        /**
         * This is assigned at the top of onCreate. Calling getApp() before then throws, and in
         * non-main processes it is set only just before the early return.
         */
        private lateinit var app: FrappuccinoApp

        @JvmStatic
        fun getApp(): FrappuccinoApp {
            return app
        }
    }

}
