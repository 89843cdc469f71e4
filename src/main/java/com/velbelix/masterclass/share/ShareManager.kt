/*
 * Turns share requests for plain content, note events and mark events into a ShareTarget and opens
 * a share screen for it. start lists the screens that fit the target, each paired with its menu
 * label. It opens the only one directly or lets the user pick from a dialog, and the target goes
 * into the intent through putInto.
 */
package com.velbelix.masterclass.share

import android.app.Activity
import android.content.Intent
import com.velbelix.masterclass.R
import com.velbelix.masterclass.action.ShareTarget
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.share.SaveNoteVideoActivity
import com.velbelix.masterclass.page.share.SavePosterActivity
import com.velbelix.masterclass.page.share.ShareToSystemActivity
import com.velbelix.masterclass.page.share.ShareToWeiboActivity
import com.velbelix.masterclass.util.createAlertBuilder

/**
 * Shares images, notes and marks: builds the [ShareTarget] and starts the share screen of the
 * network the user picks (the only one, without asking, when just one fits).
 */
object ShareManager {

    /**
     * Note URLs are this root followed by notes/<id>/.
     */
    private const val WEB_ROOT = "https://web.example/"

    fun share(activity: Activity, type: String, text: String, imageUrl: String? = null) {
        start(activity, ShareTarget(type = type, text = text, imageUrl = imageUrl))
    }

    fun shareNoteEvent(activity: Activity, event: Event) {
        // An event without a note shares nothing.
        val note = event.note ?: return
        // The article's title comes before the note's own. The image is the annotation's first, if
        // any, and noteId is what adds the save-video entry.
        start(activity, ShareTarget(
            type = "note",
            title = event.article?.title ?: note.title,
            text = note.annotation?.text,
            summary = note.snippet,
            url = WEB_ROOT + "notes/${note.id}/",
            imageUrl = note.annotation?.images?.firstOrNull()?.url,
            noteId = note.id.toString()
        ))
    }

    fun shareMarkEvent(activity: Activity, event: Event) {
        // An event without a note shares nothing. A mark target has no image and no noteId, so it
        // gets Weibo and the plain system share and always goes through the dialog.
        val note = event.note ?: return
        start(activity, ShareTarget(
            type = "mark",
            title = event.article?.title ?: note.title,
            text = note.snippet,
            url = WEB_ROOT + "notes/${note.id}/"
        ))
    }

    private fun start(activity: Activity, target: ShareTarget) {
        val networks = mutableListOf<Pair<Int, Class<out Activity>>>()
        // Weibo is offered for everything except images.
        if (target.type != "image") networks += R.string.share_weibo to ShareToWeiboActivity::class.java
        // Images and notes get the system share only when they carry an image, and the entry is
        // then labelled as saving the image. Example: an image target with a URL and no poster
        // gets only this entry and opens it without asking.
        if (target.type !in listOf("image", "note") || target.imageUrl != null) {
            networks += (if (target.imageUrl != null) R.string.share_save_image else R.string.share_other) to ShareToSystemActivity::class.java
        }
        if (target.posterUrl != null || !target.posterUrls.isNullOrEmpty()) networks += R.string.share_save_poster to SavePosterActivity::class.java
        if (target.noteId != null) networks += R.string.share_save_video to SaveNoteVideoActivity::class.java
        // With a single entry no dialog is shown.
        if (networks.size == 1) {
            activity.startActivity(target.putInto(Intent(activity, networks[0].second)))
            return
        }
        activity.createAlertBuilder()
            .setTitle(R.string.tag_share)
            .setItems(networks.map { activity.getString(it.first) }.toTypedArray()) { _, which ->
                activity.startActivity(target.putInto(Intent(activity, networks[which].second)))
            }
            .show()
    }
}
