/*
 * Checks model rules that need no server: how article content becomes drawable elements, how notes
 * group and merge under the id of their last mark, how highlights are built from elements, and
 * which playlist item counts as last played. The note helper builds a Note whose marks carry the
 * given ids, with a count and a list of similar notes.
 */
package com.velbelix.masterclass.model

import com.google.gson.Gson
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.model.HElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    private fun note(id: Long, vararg pids: String, count: Int = 1, similar: List<Note> = emptyList()) =
        Note(id = id, marks = pids.map { MarkInfo(id = it) }, count = count, similarNotes = similar)

    @Test
    fun contentToElementsKeepsOnlyDrawableElements() {
        val raml = """[{"id":"p1","type":0,"text":{"text":"一","linetype":"h2"}},{"id":"p2","type":1},
            {"id":"p3","type":1,"image":{"source":"a.png"}},{"id":"p4","type":0},{"id":"p5","type":11}]"""
        // Of the five elements, p2 (type 1 without an image) and p4 (type 0 without text) are
        // dropped, leaving p1, p3 and p5. An empty content string gives an empty list.
        val elements = Article(contentHtml = raml).contentToElements()
        assertEquals(listOf("p1", "p3", "p5"), elements.map { it.id })
        assertEquals(emptyList<Note>(), elements[0].notes)
        assertEquals(emptyList<HElement>(), Article(contentHtml = "").contentToElements())
    }

    @Test
    fun notesGroupUnderTheirLastMarkedElement() {
        val d = note(4, "p1")
        // Notes 1 and 3 end on p1. Note 2 ends on p2, so it groups there even though it also marks
        // p1.
        val notes = listOf(note(1, "p1"), note(2, "p1", "p2"), note(3, "p1", count = 2, similar = listOf(d)))
        assertEquals(listOf(1L, 3L), Note.filterLastGroup(notes, "p1").map { it.id })
        assertEquals(listOf(2L), Note.filterLastGroup(notes, "p2").map { it.id })

        // Merging the p1 group keeps note 1, appends note 3 and then note 3's similar note 4, and
        // sums the counts 1 + 2 = 3. An id with no group gives null.
        val merged = Note.mergeFromNotes(notes, "p1")!!
        assertEquals(1L, merged.id)
        assertEquals(listOf(3L, 4L), merged.similarNotes.map { it.id })
        assertEquals(3, merged.count)
        assertNull(Note.mergeFromNotes(notes, "p9"))
    }

    @Test
    fun buildAsSimilarMakesTheRestSimilarToTheFirst() {
        val first = note(1, "p1", similar = listOf(note(9, "p1")))
        // The first note's earlier similar list [9] is replaced by the rest [2, 3], not extended.
        // A single note gets an empty list, and an empty list gives null.
        val built = listOf(first, note(2, "p1"), note(3, "p1")).buildAsSimilar()!!
        assertEquals(1L, built.id)
        assertEquals(listOf(2L, 3L), built.similarNotes.map { it.id })
        assertEquals(emptyList<Note>(), listOf(first).buildAsSimilar()!!.similarNotes)
        assertNull(emptyList<Note>().buildAsSimilar())
    }

    @Test
    fun highlightFromElementCoversTheWholeQuoteOrImage() {
        val quote = HElement("p1", 0, HElement.HText("好的设计"))
        // The four-character text gives pureRange 0..4 and reuses the same element instance.
        // Parsing the content back then yields an equal element.
        val highlight = Highlight.fromElement(quote)!!
        assertEquals("p1", highlight.id)
        assertEquals(0, highlight.pureRange.lower)
        assertEquals(4, highlight.pureRange.upper)
        assertSame(quote, highlight.element)
        highlight.parseContentToElement()
        assertEquals(quote, highlight.element)

        // An image highlight has end 0 and stores the element as JSON in content. An element of
        // type 2 with neither text nor image gives null.
        val image = Highlight.fromElement(HElement("p3", 1, image = Image(source = "a.png")))!!
        assertEquals(0, image.end)
        assertEquals("a.png", Gson().fromJson(image.content, HElement::class.java).image?.source)
        assertNull(Highlight.fromElement(HElement("v1", 2)))
    }

    @Test
    fun latestPlayingIndexIsTheLastPlayedLesson() {
        val items = listOf(
            MediaPlaylistItem("a", latestProgressUpdated = 0),
            MediaPlaylistItem("b", latestProgressUpdated = 5),
            MediaPlaylistItem("t", isTrailer = true, latestProgressUpdated = 9),
            MediaPlaylistItem("c", latestProgressUpdated = 5)
        )
        // The trailer at 9 is skipped. b and c tie at 5 and the earlier index, 1, wins. When every
        // value is 0, the result is null.
        assertEquals(1, MediaPlaylist.findLatestPlayingIndex(items))
        assertNull(MediaPlaylist.findLatestPlayingIndex(items.map { it.copy(latestProgressUpdated = 0) }))
    }
}
