/*
 * Groups small screen helpers: reading the install channel and version code from the package
 * manager, showing and hiding the soft keyboard, building progress and confirm dialogs with
 * createAlertBuilder, appending spans, and adjusting the signed-in user's followee count. The
 * functions keep no state between calls.
 */
package com.velbelix.masterclass.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.velbelix.masterclass.account.AccountManager

object ViewUtils {

    /**
     * The install channel, from the manifest's CHANNEL meta-data; "official" when none is set.
     */
    fun getChannel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: "official"

    /**
     * From Android P on, longVersionCode also carries the major part of the version code; older
     * devices give only the int versionCode, widened to Long.
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        }

    fun showKeyboard(view: View) {
        // Focus comes first so the keyboard has a focused view to type into.
        view.requestFocus()
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        // The window token identifies which window's keyboard to close.
        view.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * A dialog that shows the message beside a spinning progress bar.
     */
    fun progressDialog(activity: Activity, message: String): AlertDialog.Builder =
        activity.createAlertBuilder()
            .setMessage(message)
            .setView(ProgressBar(activity))
            .setCancelable(false)

    /**
     * onCancel runs both for the cancel button and when the dialog is dismissed by back or an
     * outside tap; onConfirm runs only for the positive button.
     */
    fun showConfirmDialog(activity: Activity, message: String, positive: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
        activity.createAlertBuilder()
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setPositiveButton(positive) { _, _ -> onConfirm() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    fun appendSpan(builder: SpannableStringBuilder, text: CharSequence, span: Any) {
        val start = builder.length
        builder.append(text)
        // The span covers exactly the appended text: a builder holding "ab" plus "cd" gets the
        // span over 2..4, and the exclusive flags keep later appends outside it.
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * The signed-in user followed (or unfollowed) someone: their followee count follows.
     */
    fun setFollowedFlag(followed: Boolean) {
        // Nothing changes when no one is signed in; the count is changed in memory only.
        AccountManager.instance.currentUser()?.let { it.followeeCount += if (followed) 1 else -1 }
    }

    /**
     * check throws IllegalStateException when value is false.
     */
    fun assertTrue(value: Boolean) = check(value)
}
