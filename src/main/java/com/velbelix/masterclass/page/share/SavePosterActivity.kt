/*
 * Downloads one or several poster images for a share target through UpgradeDownloader, giving each
 * a numbered description. It returns true only when several posters were queued, and it downloads
 * nothing unless isActive is true.
 */
package com.velbelix.masterclass.page.share

import android.app.DownloadManager
import android.widget.Toast
import com.velbelix.masterclass.util.DownloadConfig
import com.velbelix.masterclass.util.UpgradeDownloader
import com.velbelix.masterclass.R
import com.velbelix.masterclass.action.ShareTarget
import org.jetbrains.anko.info

class SavePosterActivity : BaseShareActivity() {
    override fun processShareTarget(shareTarget: ShareTarget): Boolean {
        if (isActive) {
            // Several posters are used whenever posterUrls is non-null and non-empty; otherwise
            // posterUrl must be non-null, or the !! below throws a NullPointerException.
            val multiple = !shareTarget.posterUrls.isNullOrEmpty()
            val posters = mutableListOf<String>()
            if (multiple) {
                posters.addAll(shareTarget.posterUrls!!)
            } else {
                posters.add(shareTarget.posterUrl!!)
            }
            info { "posters is $posters" }
            posters.forEachIndexed { index, poster ->
                val description = getString(R.string.format_desc_poster_index, index + 1)
                // Both DownloadConfig flags are true for a single poster and false for several,
                // while the media scanner runs only for several.
                UpgradeDownloader.download(
                    this,
                    poster,
                    description = description,
                    notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    config = DownloadConfig(getString(R.string.tag_poster), multiple.not(), multiple.not()),
                    withMediaScanner = multiple
                )
            }
            // Only the multi-poster case shows the processing toast and returns true; a single
            // poster or an inactive activity falls through to false.
            if (multiple) {
                Toast.makeText(this, getString(R.string.hint_processing_download), Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return false
    }

    override fun network(): String {
        return "poster"
    }
}
