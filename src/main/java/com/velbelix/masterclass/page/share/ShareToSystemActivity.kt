/*
 * Either downloads a share target's image or hands its link or text to the system share sheet,
 * returning false after the download path and true after starting the chooser. Any type other than
 * image or note, including a null type, is shared as plain text.
 */
package com.velbelix.masterclass.page.share

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.velbelix.masterclass.util.DownloadConfig
import com.velbelix.masterclass.util.UpgradeDownloader
import com.velbelix.masterclass.R
import com.velbelix.masterclass.action.ShareTarget
import com.velbelix.masterclass.util.removeQueryParam

class ShareToSystemActivity : BaseShareActivity() {
    override fun processShareTarget(shareTarget: ShareTarget): Boolean {
        var keepAlive = true
        if (listOf("image", "note").contains(shareTarget.type)) {
            // image and note
            if (isActive) {
                // A missing imageUrl skips the download silently, and a missing title formats the
                // description with an empty string.
                shareTarget.imageUrl?.let { image ->
                    UpgradeDownloader.download(
                        this,
                        image,
                        description = getString(R.string.format_image_name, shareTarget.title ?: ""),
                        notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        config = DownloadConfig(getString(R.string.tag_image), true, false)
                    )
                }
            }
            keepAlive = false
        } else {
            // everything else is shared as text
            shareTarget.shareUrl = shareTarget.shareUrl?.removeQueryParam("shared_url")
            shareTarget.url = shareTarget.url?.removeQueryParam("shared_url")

            val shareTextIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                // The shared text prefers shareUrl, then url, then text, and falls back to an
                // empty string when all three are null.
                putExtra(Intent.EXTRA_TEXT, shareTarget.shareUrl ?: shareTarget.url ?: shareTarget.text ?: "")
            }
            val chooser = Intent.createChooser(shareTextIntent, getString(R.string.tag_share))
            // EXTRA_EXCLUDE_COMPONENTS exists only from Android 7.0 (API 24), so older versions
            // show the chooser without hiding the app's own AddNoteActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(
                    ComponentName(
                        "com.velbelix.masterclass",
                        "com.velbelix.masterclass.page.note.AddNoteActivity"
                    )
                ))
            }
            startActivity(chooser)
        }
        return keepAlive
    }

    override fun network(): String {
        return "other"
    }
}
