/*
 * Holds the place of one mark in an article, as the Markable views create it.
 */
package com.velbelix.masterclass.raml

/**
 * A mark on the element at position (in the article list): start until end of its text, type 0
 * for text and 2 for a whole element; id names the element. endPosition is where a selection
 * over several elements ends.
 */
data class MarkInfo(
    val position: Int = 0,
    val start: Int = 0,
    val end: Int = 0,
    val type: Int = 0,
    val id: String = ""
) {
    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it; it
     * starts as null.
     */
    var endPosition: Int? = null
}
