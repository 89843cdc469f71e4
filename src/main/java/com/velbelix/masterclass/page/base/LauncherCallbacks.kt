/*
 * Holds three callbacks for the launcher's API results. SplashCallback plays the splash response's
 * video in the splash view. CheckSplashCallback passes a successful splash response that has data
 * on to the caller's callback while the activity is not finishing. UpgradeCheckCallback records
 * when the upgrade check ran; for a successful CheckUpgradeResponse it keeps the response on the
 * activity and offers the upgrade in a dialog.
 */
package com.velbelix.masterclass.page.base

import android.Manifest
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.FrameLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.CheckUpgradeResponse
import com.velbelix.masterclass.network.ApiClient
import com.velbelix.masterclass.util.PermissionHelper
import com.velbelix.masterclass.util.createAlertBuilder
import com.velbelix.masterclass.video.FullscreenVideoView

/**
 * Shows the splash the server sent: its cover video plays behind the resume button.
 */
class SplashCallback(private val activity: LauncherActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        // A result that is not a SplashResponse, or one without data, is ignored; so is a layout
        // without the splash frame or its cover video.
        val splash = (result as? ApiClient.SplashResponse)?.data ?: return
        val video = activity.findViewById<FrameLayout>(R.id.splash)
            ?.findViewById<FullscreenVideoView>(R.id.cover_video) ?: return
        splash.video?.let {
            video.setVideoURI(Uri.parse(it))
            video.start()
        }
    }
}

/**
 * Hands a usable splash answer on to the caller; a failed or empty one is dropped.
 */
class CheckSplashCallback(private val activity: LauncherActivity, private val caller: Caller) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        // The finishing check keeps a late answer from reaching a closing launcher.
        if (!activity.isFinishing && result.ok && (result as? ApiClient.SplashResponse)?.data != null) {
            caller.callback?.invoke(result)
        }
    }
}

/**
 * The upgrade check answered: the time is kept, and a newer version is offered. Accepting asks
 * for the storage permission; the launcher downloads once it is granted.
 */
class UpgradeCheckCallback(private val activity: LauncherActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong("check-app-upgrade", System.currentTimeMillis()).apply()
        if (result !is CheckUpgradeResponse || !result.ok || activity.isFinishing) return
        activity.upgradeResponse = result
        activity.createAlertBuilder()
            .setTitle(activity.getString(R.string.format_hint_new_version, result.versionName ?: ""))
            .setMessage(result.description)
            .setPositiveButton(R.string.action_upgrade) { _, _ ->
                PermissionHelper.instance.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }
}
