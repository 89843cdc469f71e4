/*
 * Builds a deep link to an article, with its optional parameters, and starts it.
 */
package com.velbelix.masterclass.card.event

import android.content.Context
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory

/**
 * Opens the article's page a/<id> (at the note, or at the lesson sectionKey, when given), with
 * the list it was shown in.
 */
fun openArticle(context: Context, id: Long, listId: String? = null, noteId: Long? = null, noteType: Int? = null, sectionKey: String? = null) {
    // Null arguments are dropped, so openArticle(context, 7, noteId = 3) gives path a/7 with only
    // noteId = "3"; numbers are sent as strings.
    val params = listOfNotNull(
        listId?.let { "listId" to it },
        noteId?.let { "noteId" to it.toString() },
        noteType?.let { "noteType" to it.toString() },
        sectionKey?.let { "sectionKey" to it }
    ).toMap()
    context.startActivity(DeepLinkIntentFactory.pathIntent(context, "a/$id", params))
}
