/*
 * Routes the app to a path. Paths with a deep-link intent start that activity; any other path, and
 * every root change, is written to the shared Router's currentPath. A root change can also bring
 * the launcher activity back to the top.
 */
package com.velbelix.masterclass.common

import android.app.Activity
import android.content.Intent
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.base.LauncherActivity
import lib.app.core.navigation.Router

/**
 * Opens the page at path: the screen its deep link names, else the page is kept as the one the
 * app is on.
 */
fun navigateTo(activity: Activity, path: String) {
    val intent = DeepLinkIntentFactory(path).createIntent(activity)
    // When createIntent returns null, no activity starts; only the router's current path changes.
    if (intent != null) {
        activity.startActivity(intent)
    } else {
        Router.instance.currentPath = path
    }
}

/**
 * Makes path the root page. With requestClearTop, a screen other than the launcher goes back to
 * it, closing the screens above it.
 */
fun navigateToRoot(activity: Activity, path: String, requestClearTop: Boolean = false) {
    // The path is set before any activity change, so the launcher sees the new root once it comes
    // to the front.
    Router.instance.currentPath = path
    // On the launcher itself, or without requestClearTop, only the router path changes.
    if (requestClearTop && activity !is LauncherActivity) {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing launcher instance
        // instead of stacking a new one.
        activity.startActivity(Intent(activity, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
}

/**
 * Brings the account's phone and WeChat binding up to date when the screen comes back.
 */
fun Activity.syncBinding() {
    // The receiver activity is not used; the refresh goes through the shared AccountManager.
    AccountManager.instance.refresh()
}
