package com.velbelix.masterclass.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog

fun contentViewOf(activity: Activity): View = activity.findViewById(android.R.id.content)

fun Context.createAlertBuilder(): AlertDialog.Builder = AlertDialog.Builder(this)

fun Resources.readAsset(name: String): String = assets.open(name).bufferedReader().use { it.readText() }

/**
 * The OPML file a SEND or VIEW intent carries: the shared stream, else the viewed data.
 */
fun getOpmlUri(intent: Intent?): Uri? {
    intent ?: return null
    @Suppress("DEPRECATION")
    return (intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri) ?: intent.data
}
