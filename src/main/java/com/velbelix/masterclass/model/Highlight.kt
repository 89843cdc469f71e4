/*
 * Describes a highlighted span of an article element. The element is carried both as JSON text
 * (content) and as a parsed HElement, which parseContentToElement restores from the text.
 */
package com.velbelix.masterclass.model

import android.util.Range
import com.google.gson.Gson
import com.velbelix.masterclass.raml.model.HElement

/**
 * A marked range (start until end) of one article element; content is the element as JSON.
 */
data class Highlight(
    val id: String = "",
    val start: Int = 0,
    val end: Int = 0,
    val content: String? = null,
    var element: HElement? = null
) {

    /**
     * android.util.Range throws IllegalArgumentException when start is greater than end.
     */
    val pureRange: Range<Int>
        get() = Range(start, end)

    fun parseContentToElement() {
        // This overwrites element with a fresh parse each call, so any change made to the old
        // element object is dropped.
        element = Gson().fromJson(content, HElement::class.java)
    }

    companion object {
        /**
         * The whole of a quote (type 0) or an image (type 1) element; null for other elements.
         */
        fun fromElement(element: HElement): Highlight? = when (element.type) {
            // The range covers all the quote's text; text of length 12 gives 0 until 12, and
            // missing text gives 0 until 0.
            0 -> Highlight(element.id, 0, element.text?.text?.length ?: 0, Gson().toJson(element), element)
            // Images have no text, so both ends are 0.
            1 -> Highlight(element.id, 0, 0, Gson().toJson(element), element)
            else -> null
        }
    }
}
