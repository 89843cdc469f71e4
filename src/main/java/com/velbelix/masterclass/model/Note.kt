/*
 * Models a note on an article and offers range helpers. Notes are grouped by the element their
 * last mark sits on, and mergeFromNotes folds a group into one note that carries the rest as
 * similar notes. The note crosses parcels as a Gson JSON string. similarNotes and count are
 * mutable, so merging can fill them in on the chosen note.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.model.HElement

/**
 * A user's mark on an article (noteType 1 text, 2 image, 3 text note, 4 audio, 5), with its
 * annotation. A note shown for a group carries the other notes of the group as similarNotes, and
 * count is the size of the group.
 */
data class Note(
    val id: Long = 0,
    val docId: Long = 0,
    var listId: String? = null,
    val noteType: Int = 0,
    val start: Int = 0,
    val end: Int = 0,
    val title: String? = null,
    val snippet: String? = null,
    val user: User? = null,
    val annotation: Annotation? = null,
    val annotationType: Int = 0,
    val marks: List<MarkInfo> = emptyList(),
    val referenceEvents: List<Event> = emptyList(),
    var similarNotes: List<Note> = emptyList(),
    var count: Int = 1,
    val hasSimilar: Boolean = false,
    val createdTime: Long = 0,
    val updatedTime: Long = 0,
    val source: Int = 0,
    val replies: List<Reply> = emptyList(),
    val isLiked: Boolean = false,
    val likedNumber: Int = 0,
    val adjustReplyCount: Int = 0,
    val adjustNewAdded: Boolean = false
) : Parcelable {

    /**
     * The element the note is shown under: the one its last mark is on.
     */
    val adjustPid: String
        get() = marks.lastOrNull()?.id ?: ""

    /**
     * How many users marked the same text, never fewer than those listed.
     */
    val adjustCount: Int
        get() = maxOf(count, toMarkUsers().size)

    /**
     * The marked range, or null when the note marks no range.
     */
    fun bound(): IntRange? = if (end > start) start until end else null

    /**
     * Whether the note marks the character at offset of element pid.
     */
    fun inRange(pid: String, offset: Int): Boolean =
        marks.any { it.id == pid && offset >= it.start && offset < it.end }

    /**
     * Orders overlapping notes: the shorter range first; any note comes before none.
     */
    fun compareRange(other: Note?): Int =
        if (other == null) -1 else (end - start).compareTo(other.end - other.start)

    /**
     * The annotation text wins when present; otherwise the raml is formatted into text.
     */
    fun toPlainText(): String = annotation?.text ?: HElement.formatRamlToText(annotation?.raml).toString()

    fun toImages(): List<Image> = annotation?.images.orEmpty()

    /**
     * The users of this note and of its similar notes, each once.
     */
    fun toMarkUsers(): List<User> =
        (listOf(this) + similarNotes).mapNotNull { it.user }.distinctBy { it.uid }

    data class Reply(val user: User? = null, val referrerUser: User? = null, val content: String? = null)

    /**
     * The whole note, nested lists included, is written as one JSON string, and createFromParcel
     * parses that string back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Note> {
        override fun createFromParcel(parcel: Parcel): Note = Gson().fromJson(parcel.readString(), Note::class.java)

        override fun newArray(size: Int) = arrayOfNulls<Note>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Note> = Creator()

        /**
         * The notes of an element's group that are shown under that element: those whose last mark
         * is on it.
         */
        fun filterLastGroup(notes: List<Note>, pid: String): List<Note> = notes.filter { it.adjustPid == pid }

        /**
         * One note for the element's group: the first note, carrying every other note of the group
         * (and their similar notes) as similar notes; count adds up the group. Null when none.
         */
        fun mergeFromNotes(notes: List<Note>, pid: String): Note? {
            val group = filterLastGroup(notes, pid)
            // Each note's own similar notes come right after it in the flattened list.
            return group.flatMap { listOf(it) + it.similarNotes }.buildAsSimilar()?.also {
                // Only the group's own counts are summed, not their similar notes. Counts of 2 and
                // 3 give 5.
                it.count = group.sumOf { note -> note.count }
            }
        }
    }
}

/**
 * What a note says: text (or raml), with the images or videos attached to it.
 */
data class Annotation(
    val text: String? = null,
    val images: List<Image> = emptyList(),
    val videos: List<Video> = emptyList(),
    val raml: String? = null
)
