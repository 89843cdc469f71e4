/*
 * Builds one note.submit request from an article or topic id, the annotation's text, images and
 * videos, and the highlights it marks, and hands it to the caller, which receives the answer.
 */
package core.app.base.service

import com.google.gson.Gson
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.model.Annotation
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.raml.MarkInfo

/**
 * Sends the user's notes: on an article (docId) or a topic, the annotation's text and attachments
 * and the highlights the note marks. The caller gets the stored note.
 */
class AnnotationService {

    fun submit(docId: Long?, topicId: Long?, annotation: Annotation?, callback: Caller, highlights: List<Highlight> = emptyList()) {
        val gson = Gson()
        // Missing values still produce every field: null ids send "0", a null annotation sends ""
        // text and "[]" for images and videos, and no highlights send "[]".
        val request = ApiRequest.Builder("/v2/note.submit").setParams(mapOf(
            "doc_id" to (docId ?: 0L).toString(),
            "topic_id" to (topicId ?: 0L).toString(),
            "text" to (annotation?.text ?: ""),
            "images" to gson.toJson(annotation?.images.orEmpty()),
            "videos" to gson.toJson(annotation?.videos.orEmpty()),
            "marks" to gson.toJson(highlights.map { MarkInfo(start = it.start, end = it.end, id = it.id) })
        )).build()
        callback.fetch(request)
    }

    companion object {
        val instance = AnnotationService()
    }
}
