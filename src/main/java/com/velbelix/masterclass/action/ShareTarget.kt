/*
 * A mutable description of what to share that round-trips through an Intent. putInto writes each
 * field as an extra named after it, and from reads them back. posterUrls is the only list and
 * travels as a String array.
 */
package com.velbelix.masterclass.action

import android.content.Intent

/**
 * What is shared and how: the page (url, shareUrl, title, summary, thumbnail), the text, an image,
 * posters, or a note whose video is made. It travels as intent extras named as its fields.
 */
class ShareTarget(
    var type: String? = null,
    var title: String? = null,
    var text: String? = null,
    var summary: String? = null,
    var url: String? = null,
    var shareUrl: String? = null,
    var thumbnailUrl: String? = null,
    var imageUrl: String? = null,
    var posterUrl: String? = null,
    var posterUrls: List<String>? = null,
    var noteId: String? = null
) {

    fun putInto(intent: Intent): Intent = intent.apply {
        putExtra("type", type)
        putExtra("title", title)
        putExtra("text", text)
        putExtra("summary", summary)
        putExtra("url", url)
        putExtra("shareUrl", shareUrl)
        putExtra("thumbnailUrl", thumbnailUrl)
        putExtra("imageUrl", imageUrl)
        putExtra("posterUrl", posterUrl)
        // An array, because from reads it with getStringArrayExtra. A null list writes a null
        // extra, which reads back as null.
        putExtra("posterUrls", posterUrls?.toTypedArray())
        putExtra("noteId", noteId)
    }

    companion object {
        /**
         * Missing extras become null fields, so from on an unrelated intent gives an all-null
         * target.
         */
        fun from(intent: Intent) = ShareTarget(
            intent.getStringExtra("type"),
            intent.getStringExtra("title"),
            intent.getStringExtra("text"),
            intent.getStringExtra("summary"),
            intent.getStringExtra("url"),
            intent.getStringExtra("shareUrl"),
            intent.getStringExtra("thumbnailUrl"),
            intent.getStringExtra("imageUrl"),
            intent.getStringExtra("posterUrl"),
            intent.getStringArrayExtra("posterUrls")?.toList(),
            intent.getStringExtra("noteId")
        )
    }
}
