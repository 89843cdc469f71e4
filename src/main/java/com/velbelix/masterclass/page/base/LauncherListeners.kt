/*
 * Dialog and animation listeners that drive the launcher. Accepting the terms prompt stores the
 * current time under the given preference key and launches from the intent. Refusing or cancelling
 * the prompt finishes the activity. The end of the splash animation hides the splash and navigates
 * to the onboarding intro.
 */
package com.velbelix.masterclass.page.base

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.common.navigateTo

/**
 * The terms were accepted: the time is kept under the key, and the launch goes on.
 */
class AcceptTermsOkListener(private val activity: LauncherActivity, private val key: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The key is given by whoever creates the listener, so the same class can record
        // acceptance under any preference key.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong(key, System.currentTimeMillis()).apply()
        activity.launch(LauncherActivity.LaunchFrom.Intent)
    }
}

/**
 * The terms were refused: the app closes.
 */
class AcceptTermsRejectListener(private val activity: LauncherActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}

/**
 * The prompt was dismissed without an answer: the app closes, as on refusal.
 */
class AcceptTermsCancelListener(private val activity: LauncherActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        activity.finish()
    }
}

/**
 * The splash has faded out: it is hidden and onboarding opens.
 */
class AnimationEndListener(private val activity: LauncherActivity) : Animation.AnimationListener {
    /**
     * Only the end of the animation matters; start and repeat do nothing.
     */
    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationRepeat(animation: Animation?) = Unit

    override fun onAnimationEnd(animation: Animation?) {
        activity.findViewById<FrameLayout>(R.id.splash)?.visibility = View.GONE
        navigateTo(activity, "/onboard/intro/")
    }
}
