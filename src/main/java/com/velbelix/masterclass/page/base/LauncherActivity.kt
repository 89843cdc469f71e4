/*
 * Acts as the app's entry screen: it routes each launch to a privacy prompt, the importer, a deep
 * link, an onboarding splash or the main content. onCreate and onNewIntent choose a LaunchFrom and
 * both call launch, which may stop early, finish after an importer redirect, show the splash
 * (dismissed through hideSplash) or call loadPublication. viewModel.pageState records the stage: 1
 * while launching, 3 while the splash fades out and 4 once content is loaded. A granted permission
 * result starts an upgrade download from upgradeResponse, which must already be set by then.
 */
package com.velbelix.masterclass.page.base

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.CheckUpgradeResponse
import com.velbelix.masterclass.common.navigateTo
import com.velbelix.masterclass.common.navigateToRoot
import com.velbelix.masterclass.common.syncBinding
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.feature.updates.UpdatesHolder
import com.velbelix.masterclass.network.ApiClient
import com.velbelix.masterclass.page.account.UpdatesActivity
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.home.HomeFragment
import com.velbelix.masterclass.page.home.WelcomeFragment
import com.velbelix.masterclass.page.opml.ImporterActivity
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.PermissionHelper
import com.velbelix.masterclass.util.UpgradeDownloader
import com.velbelix.masterclass.util.contentViewOf
import com.velbelix.masterclass.util.createAlertBuilder
import com.velbelix.masterclass.util.getOpmlUri
import com.velbelix.masterclass.util.readAsset
import com.velbelix.masterclass.video.FullscreenVideoView
import com.velbelix.masterclass.widget.webview.WebViewBridge
import com.velbelix.masterclass.widget.webview.WebViewContext
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class LauncherActivity : AppCompatActivity(), AnkoLogger {
    companion object {
        /**
         * @param skipWelcome 为 true 时不再展示欢迎页
         */
        fun start(context: Context, skipWelcome: Boolean) {
            // NEW_TASK with CLEAR_TASK makes this the only activity in a fresh task, and
            // skip_welcome makes onCreate treat the launch as Restore, so the incoming intent is
            // not routed again.
            val intent = Intent(context, LauncherActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("skip_welcome", skipWelcome)
            context.startActivity(intent)
        }
    }

    /**
     * pageState is written here with 1, 3 and 4, and hideSplash reads it to avoid starting the
     * fade twice.
     */
    internal val viewModel: LauncherViewModel by viewModels()
    /**
     * Read only by startDownloadUpgradeApp; while it is null, a granted permission downloads
     * nothing.
     */
    var upgradeResponse: CheckUpgradeResponse? = null

    private val currentIndexPage by lazy {
        AccountManager.instance.preferences().getInt("user_last_page_type", 0)
    }

    /**
     * Restore skips intent routing, and only Intent fetches the splash inside loadPublication;
     * NewIntent routes the intent but does no fetch there.
     */
    enum class LaunchFrom {
        Intent,
        Restore,
        NewIntent,
    }

    internal fun launch(from: LaunchFrom) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "intent is $intent, from $from")
        }
        // A stored accept-terms value of 0 means the terms were never accepted, so the dialog is
        // shown and the rest of this launch call does not run.
        if (AppFlags.needsPrivacyPrompt()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (prefs.getLong("accept-terms", 0L) == 0L) {
                val terms = resources.readAsset("privacy.txt")
                createAlertBuilder()
                    .setMessage(terms)
                    .setPositiveButton("同意", AcceptTermsOkListener(this, "accept-terms"))
                    .setNegativeButton("拒绝", AcceptTermsRejectListener(this))
                    .setOnCancelListener(AcceptTermsCancelListener(this))
                    .show()
                return
            }
        }

        val gotoDone: Boolean
        // gotoDone is true only when the importer redirect ran, either for ACTION_SEND or for
        // ACTION_VIEW with a content URI; deep links and every other action leave it false.
        gotoDone = when (from) {
            LaunchFrom.Restore -> false
            else -> when (intent?.action) {
                Intent.ACTION_SEND -> {
                    this.redirectToImporter()
                }
                Intent.ACTION_VIEW -> {
                    val uri = intent.data
                    if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
                        this.redirectToImporter()
                    } else {
                        // A non-content VIEW URI is turned into a deep-link intent; if the factory
                        // returns null nothing starts, and either way the launcher carries on with
                        // normal navigation.
                        if (intent.dataString != null) {
                            DeepLinkIntentFactory(intent.dataString!!)
                                .createIntent(this)
                                ?.apply {
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(this)
                                }
                        }
                        false
                    }
                }
                else -> false
            }
        }

        // After handing off to the importer, this activity finishes, so nothing below runs.
        if (gotoDone) {
            finish()
            return
        } else {
            // A non-null saved welcome routes to /welcome/; otherwise the root route is opened
            // with clear-top.
            if (AppFlags.savedWelcome() != null)
                navigateTo(this, "/welcome/")
            else
                navigateToRoot(this, "/", requestClearTop = true)
            val accountManager = AccountManager.instance
            // The user is refreshed only when logged in, a current user exists, and that user has
            // no bound phone.
            if (accountManager.isLoggedIn()) {
                val user = accountManager.currentUser()
                if (user != null) {

                    if (!user.isBindingPhone)
                        accountManager.refreshUser()
                }
            }
        }

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "launch for onboard ${AccountManager.instance.isOnboarded()}")
        }

        // The splash shows when this is not the first launch and nobody is logged in, or when
        // onboarding is not done. Example: a returning, logged-out user gets needOnboard true and
        // sees the splash; a first launch that is already onboarded goes to loadPublication.
        val needOnboard = !AppFlags.isFirstLaunch() && !AccountManager.instance.isLoggedIn()
        if (needOnboard || !AccountManager.instance.isOnboarded()) {
            viewModel.pageState.value = 1
            val rootView = findViewById<ConstraintLayout>(R.id.welcome)
            rootView.visibility = View.GONE

            findViewById<FrameLayout>(R.id.splash).let {
                it.isVisible = true
                // SplashCallback is wrapped inside CheckSplashCallback, so the fetch result
                // reaches the check callback first, and that callback holds the inner caller.
                val caller = Caller(this, SplashCallback(this))
                fetchSplash(Caller(caller.context, CheckSplashCallback(this, caller)))
                it.findViewById<ExtendedFloatingActionButton>(R.id.action_resume)?.isVisible = true
                it.findViewById<ExtendedFloatingActionButton>(R.id.action_resume)
                    ?.let { nextBtn ->
                        nextBtn.isVisible = true
                        // The resume button is the user's way to dismiss the splash.
                        nextBtn.onClick { hideSplash() }
                    }
            }
            WebViewBridge.preload(this)
        } else {
            loadPublication(from)
        }
    }

    /**
     * The request is sent with a new Caller on the same context, which forwards the result to the
     * given caller's callback; if that callback is null, the result is dropped.
     */
    private fun fetchSplash(caller: Caller) {
        ApiClient.instance.send(Caller(caller.context) { result ->
            caller.callback?.invoke(result)
        })
    }

    // 淡出并隐藏启动页
    internal fun hideSplash() {
        // It acts only on a visible splash whose state is neither 3 (fading) nor 4 (content
        // loaded), so repeated taps do not restart the fade. The state is set to 3 before the
        // animation starts.
        val splash = findViewById<FrameLayout>(R.id.splash)
        if (splash != null && splash.visibility == View.VISIBLE) {
            val state = viewModel.pageState.value
            if (state != 4 && state != 3) {
                findViewById<FrameLayout>(R.id.splash)
                    ?.findViewById<FullscreenVideoView>(R.id.cover_video)
                    ?.stopPlayback()
                viewModel.pageState.value = 3
                findViewById<FrameLayout>(R.id.splash)?.let {
                    // A 500 ms fade from opaque to transparent; AnimationEndListener handles the
                    // end of the animation.
                    val animation = AlphaAnimation(1.0f, 0.0f)
                    animation.duration = 500L
                    animation.setAnimationListener(AnimationEndListener(this))
                    it.startAnimation(animation)
                }
            }
        }
    }

    /**
     * It returns true even when getOpmlUri finds no URI, so the caller still finishes the
     * activity.
     */
    private fun redirectToImporter(): Boolean {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "intent open OPML $intent")
        }

        // import opml
        getOpmlUri(intent)?.let {
            val importerIntent =
                Intent(this, ImporterActivity::class.java)
            importerIntent.action = Intent.ACTION_PICK
            importerIntent.data = it
            startActivity(importerIntent)
        }
        return true
    }

    /**
     * The state moves from 1 to 4 while the welcome and splash views are hidden, so hideSplash
     * does nothing after this runs.
     */
    private fun loadPublication(from: LaunchFrom) {
        viewModel.pageState.value = 1
        // Only a fresh launch fetches the splash here, using a Caller with no callback.
        if (from == LaunchFrom.Intent) {
            this@LauncherActivity.fetchSplash(Caller(this@LauncherActivity))
        }
        val rootView = findViewById<ConstraintLayout>(R.id.welcome)
        rootView.visibility = View.GONE

        val splash = findViewById<FrameLayout>(R.id.splash)
        splash.visibility = View.GONE

        viewModel.pageState.value = 4
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "start init web view")
        }
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "check new feature need to prompt")
        }

        // Pending updates open UpdatesActivity on top of the content added below.
        val updates = UpdatesHolder.instance.updates
        if (updates.isNotEmpty()) {
            startActivity(Intent(this, UpdatesActivity::class.java))
        }

        // The new-feature flag picks HomeFragment, and otherwise WelcomeFragment is used; the same
        // flag also gates the upgrade check further down.
        val tab = if (AppFlags.hasNewFeature()) {
            HomeFragment()
        } else {
            WelcomeFragment()
        }
        supportFragmentManager.beginTransaction()
            .add(R.id.container, tab, null)
            .commit()
        WebViewBridge.preload(this)

        if (AppFlags.hasNewFeature()) {
            val manager = UpgradeDownloader.instance
            val caller = Caller(this, UpgradeCheckCallback(this))
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val check = prefs.getLong("check-app-upgrade", 0L)
            // The upgrade check is throttled to once per 12 hours (43,200,000 ms). With a stored
            // value of 0, the first check runs right away; with a value T, it runs only once now
            // is past T + 43,200,000.
            if (System.currentTimeMillis() > check + 12 * 60 * 60 * 1000L) {
                manager.checkUpgrade(this, caller)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(
                loggerTag,
                "launch with intent $intent, and state $savedInstanceState ${ThemeColors.instance.themeFor(
                    contentViewOf(this).width)}"
            )
        }
        // Either a saved state or the skip_welcome extra makes this a Restore, which skips intent
        // routing.
        val launchFrom =
            if (savedInstanceState != null)
                LaunchFrom.Restore
            else if (intent?.getBooleanExtra("skip_welcome", false) == true)
                LaunchFrom.Restore
            else
                LaunchFrom.Intent
        launch(launchFrom)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "relaunch with intent $intent")
        }
        // ACTION_MAIN intents are ignored; any other intent replaces the current one before launch
        // runs again.
        if (intent != null && intent.action != Intent.ACTION_MAIN) {
            setIntent(intent)
            launch(LaunchFrom.NewIntent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "choose receive event $requestCode $resultCode $data")
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        // Back goes first to a WebViewContext fragment; the activity handles it only when that
        // fragment does not consume it.
        if (fragment is WebViewContext && fragment.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        syncBinding()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val granted = PermissionHelper.instance.handleResult(requestCode, grantResults)
        // Comparing with true handles a nullable result, so null or false falls through to the
        // default handling.
        if (granted == true) {
            startDownloadUpgradeApp()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun startDownloadUpgradeApp() {
        // The download uses notification id 2 and a file name made from the channel prefix plus a
        // string resource.
        upgradeResponse?.also {
            UpgradeDownloader.instance.download(
                this,
                it.downloadUrl,
                "apk",
                fileName = AppFlags.channelPrefix() + getString(R.string.tag_installation_pkg),
                notificationId = 2,
                showPercentage = true
            )
        }
    }
}
