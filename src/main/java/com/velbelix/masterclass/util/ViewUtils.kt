package com.velbelix.masterclass.util

import android.content.Context
import android.os.Build

object ViewUtils {

    /**
     * The install channel, from the manifest's CHANNEL meta-data; "official" when none is set.
     */
    fun getChannel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: "official"

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        }
}
