package com.velbelix.masterclass.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.CheckUpgradeResponse
import com.velbelix.masterclass.api.send

/**
 * Checks for a newer app version and downloads files through the system DownloadManager.
 */
class UpgradeDownloader {

    /** The download running for each notification id. */
    private val downloads = mutableMapOf<Int, Long>()

    fun checkUpgrade(activity: Activity, caller: Caller) {
        caller.send<CheckUpgradeResponse>(ApiRequest.api("/v2/app.checkUpgrade"))
    }

    /**
     * Downloads url into the public Downloads folder as fileName. A new download under the same
     * notification id replaces the one before it.
     */
    fun download(
        context: Context,
        url: String,
        type: String,
        fileName: String,
        notificationId: Int,
        showPercentage: Boolean
    ): Long {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloads.remove(notificationId)?.let { manager.remove(it) }
        val name = if (fileName.endsWith(".$type")) fileName else "$fileName.$type"
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            .setNotificationVisibility(
                if (showPercentage) DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                else DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
            )
        if (type == "apk") request.setMimeType("application/vnd.android.package-archive")
        return manager.enqueue(request).also { downloads[notificationId] = it }
    }

    companion object {
        val instance = UpgradeDownloader()
    }
}
