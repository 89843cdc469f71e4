/*
 * Models one parsed element of article content, with one optional payload per kind and its notes
 * kept apart from the parsed fields. prepare tells whether the payload its type needs is present.
 * isSameItem compares elements by id and type; isSameContent compares their data and notes.
 * formatRamlToText turns a raml string into plain text.
 */
package com.velbelix.masterclass.raml.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velbelix.masterclass.model.Image
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.model.Renderable

/**
 * One element of an article's raml content: type 0 text, 1 image, 2 video, 3 audio, 4 table,
 * 10 break, 11 separator, 13 dynamic card. notes are the notes that mark it.
 */
data class HElement(
    val id: String = "",
    val type: Int = 0,
    val text: HText? = null,
    val image: Image? = null,
    val media: HMedia? = null,
    val card: HCard? = null,
    val blockquote: HBlockquote? = null,
    val li: HLi? = null,
    val table: HTable? = null
) : Renderable {

    /**
     * Transient, so Gson neither reads nor writes it. It also sits outside the constructor, so
     * equals ignores it. The notes change only through updateNotes.
     */
    @Transient
    private var noteList: List<Note>? = null

    val notes: List<Note>
        get() = noteList ?: emptyList()

    fun updateNotes(notes: List<Note>) {
        noteList = notes
    }

    /**
     * Whether the element has what its type shows, so that it can be drawn.
     */
    fun prepare(): Boolean = when (type) {
        // A text element whose string is null is not drawn. Types not listed here, such as break
        // and separator, need nothing.
        0 -> text?.text != null
        1 -> image != null
        2, 3 -> media != null
        4 -> table != null
        13 -> card != null
        else -> true
    }

    fun isSameItem(other: HElement) = id == other.id && type == other.type

    /**
     * Notes are checked on their own because they are not part of equals.
     */
    fun isSameContent(other: HElement) = this == other && notes == other.notes

    data class HText(val text: String? = null, val linetype: TextlineType? = null, val markups: List<HMarkup>? = null)

    /**
     * A tag (ITags: a, strong, em, ...) on start until end of the text; href for a link.
     */
    data class HMarkup(val tag: String = "", val start: Int = 0, val end: Int = 0, val href: String? = null)

    data class HTable(val rows: List<List<String>> = emptyList())

    data class HMedia(val title: String? = null, val duration: Long? = null, val source: String? = null, val cover: String? = null)

    data class HBlockquote(val level: Int = 0)

    data class HLi(val value: String? = null) {
        /**
         * An empty string counts as no value.
         */
        fun hasValue() = !value.isNullOrEmpty()
    }

    companion object {
        /**
         * The text of a raml string (a JSON list of elements), one element a line; text that is
         * not raml is returned as it is.
         */
        fun formatRamlToText(raml: String?): CharSequence {
            // Null and empty input both give an empty string.
            if (raml.isNullOrEmpty()) return ""
            return try {
                // Example: a list of a text element "A", an image element and a text element "B"
                // gives "A\nB"; elements without text drop out.
                Gson().fromJson<List<HElement>>(raml, object : TypeToken<List<HElement>>() {}.type)
                    .mapNotNull { it.text?.text }
                    .joinToString("\n")
            } catch (e: JsonParseException) {
                // Input that does not parse as a list of elements, such as plain text, comes back
                // unchanged.
                raml
            }
        }
    }
}

/**
 * The constant names are the linetype values, since Gson maps enums by name.
 */
enum class TextlineType { h1, h2, h3 }
