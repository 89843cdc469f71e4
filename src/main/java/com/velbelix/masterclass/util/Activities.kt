/*
 * Small helpers for activities: dialogs and snackbars, reading assets, an OPML intent reader,
 * going home and screen transitions. prepareLaunch and isSpecialLaunch share one boolean extra to
 * mark launches, so that a marked screen can fade in with afterLaunch and fade out with
 * afterClose.
 */
package com.velbelix.masterclass.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.page.base.LauncherActivity
import com.velbelix.masterclass.theme.ThemeColors

/**
 * The root of the content that setContentView fills.
 */
fun contentViewOf(activity: Activity): View = activity.findViewById(android.R.id.content)

fun Context.createAlertBuilder(): AlertDialog.Builder = AlertDialog.Builder(this)

/**
 * Reads the whole asset as UTF-8 text and closes the stream; a missing asset throws.
 */
fun Resources.readAsset(name: String): String = assets.open(name).bufferedReader().use { it.readText() }

/**
 * The OPML file a SEND or VIEW intent carries: the shared stream, else the viewed data.
 */
fun getOpmlUri(intent: Intent?): Uri? {
    // No intent gives no URI.
    intent ?: return null
    // The stream extra wins over the data URI, and a stream extra that is not a Uri is passed
    // over.
    @Suppress("DEPRECATION")
    return (intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri) ?: intent.data
}

/**
 * Whether the screen was opened from a link, so that leaving it goes to the home screen.
 */
fun Intent.shouldGoHome(): Boolean = action == Intent.ACTION_VIEW

fun goHome(activity: Activity) {
    // With CLEAR_TOP, if a launcher is already in the task, the screens above it close instead of
    // another launcher being stacked.
    activity.startActivity(Intent(activity, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
}

/**
 * Screens launched this way fade in and out instead of sliding.
 */
fun prepareLaunch(intent: Intent) {
    intent.putExtra(EXTRA_FADE, true)
}

/**
 * A missing intent or extra counts as a normal launch.
 */
fun isSpecialLaunch(intent: Intent?): Boolean = intent?.getBooleanExtra(EXTRA_FADE, false) == true

fun afterLaunch(activity: Activity) = activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

fun afterClose(activity: Activity) = activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

/**
 * The key that prepareLaunch writes and isSpecialLaunch reads.
 */
private const val EXTRA_FADE = "fade_launch"

/**
 * Before a screen closes itself: hides the keyboard its focused view may hold.
 */
fun prepareFinish(activity: Activity) {
    // Nothing happens when no view has focus.
    activity.currentFocus?.let { ViewUtils.hideKeyboard(it) }
}

/**
 * The closing screen slides out.
 */
fun Activity.animateExit() = overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)

/**
 * An empty clip gives null, and so does a first item that has no text.
 */
fun ClipData.firstText(): CharSequence? = if (itemCount > 0) getItemAt(0).text else null

fun Snackbar.applyStyle(activity: Activity): Snackbar = apply {
    // Only the background changes, set to the theme's secondary colour.
    view.setBackgroundColor(ThemeColors.instance.resolveColor(activity, R.attr.colorSecondary))
}

/**
 * Asks for a line of text; onPositive gets what was typed.
 */
fun Context.showInputDialog(title: String, hint: String, negativeText: String, positiveText: String, onPositive: (String) -> Unit) {
    val input = EditText(this).apply { this.hint = hint }
    // The negative button just closes the dialog. The typed text is passed on as it is, possibly
    // empty.
    createAlertBuilder()
        .setTitle(title)
        .setView(input)
        .setNegativeButton(negativeText, null)
        .setPositiveButton(positiveText) { _, _ -> onPositive(input.text.toString()) }
        .show()
}

fun Context.showLoginTip() {
    Toast.makeText(this, R.string.hint_login_required, Toast.LENGTH_SHORT).show()
}
