/*
 * Queues file downloads with the system DownloadManager into the public Downloads folder. The
 * instance download keeps at most one download per notification id: it cancels the earlier one
 * before queueing and records the new id in downloads. The companion download queues a download
 * and forgets it, with an optional title, Downloads-app listing, roaming rule and media scanning.
 * Both build their request with the private request helper, which uses one name for both the title
 * and the saved file.
 */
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

    /**
     * The request goes out through caller, which receives the CheckUpgradeResponse; nothing in
     * this class reads the answer.
     */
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
        // remove hands back the id of the download queued earlier under this notification id, and
        // DownloadManager.remove cancels it, so only the newest download per notification runs.
        downloads.remove(notificationId)?.let { manager.remove(it) }
        // The extension is added only when it is missing: "update" with type "apk" becomes
        // "update.apk", while "update.apk" stays as it is.
        val name = if (fileName.endsWith(".$type")) fileName else "$fileName.$type"
        val request = request(url, name,
            if (showPercentage) DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            else DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
        )
        // The package-archive MIME type lets the finished file be opened by the package installer.
        if (type == "apk") request.setMimeType("application/vnd.android.package-archive")
        // The id is recorded only after enqueue succeeds, so the next call with this notification
        // id can cancel it.
        return manager.enqueue(request).also { downloads[notificationId] = it }
    }

    companion object {
        val instance = UpgradeDownloader()

        /**
         * The name is both the notification title and the file name under Downloads, so the file
         * is saved under whatever title it shows.
         */
        private fun request(url: String, name: String, notificationVisibility: Int) = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            .setNotificationVisibility(notificationVisibility)

        /**
         * Downloads a file (an image, a poster, a video) into the public Downloads folder, under
         * its name in the url; notificationVisibility is a DownloadManager.Request value.
         */
        @Suppress("DEPRECATION")
        fun download(
            context: Context,
            url: String,
            description: String? = null,
            notificationVisibility: Int = DownloadManager.Request.VISIBILITY_VISIBLE,
            config: DownloadConfig? = null,
            withMediaScanner: Boolean = false
        ): Long {
            // The title is the config's title, else the url's last path segment, else "download";
            // ".../media/poster.jpg?s=2" gives "poster.jpg", because the query is not part of the
            // path.
            val request = request(url, config?.title ?: Uri.parse(url).lastPathSegment ?: "download", notificationVisibility)
                .setDescription(description)
            // Without a config, the DownloadManager defaults for Downloads-app listing and roaming
            // stay in place.
            config?.let {
                request.setVisibleInDownloadsUi(it.visibleInDownloadsUi)
                request.setAllowedOverRoaming(it.allowedOverRoaming)
            }
            // Media scanning is opted into only on request, so images and videos reach the gallery
            // only when withMediaScanner is true.
            if (withMediaScanner) request.allowScanningByMediaScanner()
            return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
    }
}

/**
 * How a download is shown: its title, whether the Downloads app lists it, and whether it may run
 * while roaming.
 */
class DownloadConfig(val title: String, val visibleInDownloadsUi: Boolean, val allowedOverRoaming: Boolean)
