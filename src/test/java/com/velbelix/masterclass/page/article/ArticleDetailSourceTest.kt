/*
 * Tests ArticleDetailSource paging, the card choice in ArticleCardFactory and note grouping in
 * AudioCardSource, without any UI. event builds an article Event whose contentHtml is the JSON of
 * two HElements, so the source's first page is made from those. firstPage runs loadInitial with a
 * callback that records the data and the next page key. Later pages come from loadOtherPage(key),
 * turned into items by onResult. The keys seen are "comments" after the first page, "sameList" for
 * other articles in the list, and an empty key for the end.
 */
package com.velbelix.masterclass.page.article

import com.velbelix.masterclass.StandInTest
import androidx.paging.PageKeyedDataSource.LoadInitialCallback
import androidx.paging.PageKeyedDataSource.LoadInitialParams
import com.google.gson.Gson
import com.velbelix.masterclass.card.event.ArticleGrandeCard
import com.velbelix.masterclass.card.event.NoteVentiCard
import com.velbelix.masterclass.card.event.UnknownCard
import com.velbelix.masterclass.model.Article
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.ListInfo
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.model.User
import com.velbelix.masterclass.page.article.audio.AudioCardSource
import com.velbelix.masterclass.page.article.raml.*
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.model.HElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleDetailSourceTest : StandInTest() {


    /**
     * One text paragraph p1 and one element s1 of type 11, which the card test maps to
     * ArticleSeparatorCard.
     */
    private val elements = listOf(HElement("p1", 0, HElement.HText("一段话。")), HElement("s1", 11))

    /**
     * needPay decides how the first page ends, and listId picks which list the "sameList" page
     * reads.
     */
    private fun event(docId: Long = 310001, listId: String = "m1001", needPay: Boolean = false) = Event(
        "article", docId, docId = docId, needPay = needPay, contextListInfo = ListInfo(listId = listId),
        article = Article(docId = docId, contentHtml = Gson().toJson(elements), writers = listOf(User(uid = 1001)))
    )

    private fun source(event: Event) = ArticleDetailSource.Factory(event).create() as ArticleDetailSource

    private fun firstPage(event: Event): Pair<List<Renderable>, String?> {
        var page: Pair<List<Renderable>, String?>? = null
        // loadInitial must call back before it returns; otherwise page stays null and the !!
        // fails.
        source(event).loadInitial(LoadInitialParams(20, false), object : LoadInitialCallback<String, Renderable>() {
            // The overload with a position and count forwards to the plain one, so the result is
            // recorded whichever form the source calls.
            override fun onResult(data: List<Renderable>, position: Int, totalCount: Int, previousPageKey: String?, nextPageKey: String?) =
                onResult(data, previousPageKey, nextPageKey)

            override fun onResult(data: List<Renderable>, previousPageKey: String?, nextPageKey: String?) {
                page = data to nextPageKey
            }
        })
        return page!!
    }

    /**
     * Turns events into their type and elements into their id. Any other Renderable throws
     * ClassCastException.
     */
    private fun types(items: List<Renderable>) = items.map { if (it is Event) it.type else (it as HElement).id }

    @Test
    fun theFirstPageEndsAtThePaymentOrGoesOnToTheComments() {
        val (items, next) = firstPage(event())
        // Free article: the elements are followed by footer and authors, and the next key leads to
        // the comments.
        assertEquals(listOf("cover", "header", "p1", "s1", "footer", "authors"), types(items))
        assertEquals("comments", next)

        // Paid article: the page stops at the payment card and the next key is null, so nothing
        // more loads.
        val (paid, end) = firstPage(event(needPay = true))
        assertEquals(listOf("cover", "header", "p1", "s1", "payment"), types(paid))
        assertNull(end)
    }

    @Test
    fun laterPagesAreTheCommentsTheSameListOrTheEnd() {
        // The comments page starts with a section event, and everything after it is a note event.
        val comments = source(event()).let { it.onResult("comments", it.loadOtherPage("comments")) }
        assertEquals("最新评论", (comments[0] as Event).section?.name)
        assertEquals(listOf("note"), comments.drop(1).map { (it as Event).type }.distinct())

        // For article 310011 in list m1002 the page holds the next two articles in grande style
        // with image "none", then the ending card.
        val related = source(event(310011, "m1002")).let { it.onResult("sameList", it.loadOtherPage("sameList")) }
        assertEquals(listOf("article", "article", "ending"), types(related))
        assertEquals(listOf(310012L, 310013L), related.take(2).map { (it as Event).docId })
        assertEquals("grande", (related[0] as Event).style)
        assertEquals("none", (related[0] as Event).cardConfig?.image)

        // An empty key gives only the ending card.
        val end = source(event()).let { it.onResult("", it.loadOtherPage("")) }
        assertEquals(listOf("ending"), types(end))
    }

    @Test
    fun eachElementAndEventHasItsCard() {
        val factory = ArticleCardFactory()
        // Element types 0 to 4, 10, 11 and 13 each have their own card; type 7 falls back to
        // ArticleUnknownCard.
        val cards = listOf(0, 1, 2, 3, 4, 10, 11, 13, 7).map { factory.cardClass(HElement("e", it)) }
        assertEquals(listOf(ArticleTextCard::class, ArticleImageCard::class, ArticleVideoCard::class, ArticleAudioCard::class,
            ArticleTableCard::class, ArticleBreakCard::class, ArticleSeparatorCard::class, ArticleDynamicCard::class,
            ArticleUnknownCard::class), cards)
        // Events are matched by type name, and an unknown name falls back to UnknownCard.
        assertEquals(listOf(ArticlePaymentCard::class, ArticleHeaderCard::class, NoteVentiCard::class, ArticleGrandeCard::class, UnknownCard::class),
            listOf("payment", "header", "note", "article", "other").map { factory.cardClass(Event(it)) })

        // marksToHighlights resolves the mark against the article's elements; this mark resolves
        // to s1.
        val highlight = ArticleDetailSource.Factory(event()).marksToHighlights(listOf(MarkInfo(3, 0, 1, 2))).single()
        assertEquals("s1", highlight.id)
    }

    @Test
    fun aRemovedAudioNoteLeavesItsGroup() {
        // Notes are kept in groups through similarNotes. Removing a grouped note drops it from its
        // group. Removing the group's head leaves the last note on its own with an empty group.
        val factory = AudioCardSource.Factory(event())
        val (a, b, c) = listOf(5001L, 5002L, 5003L).map { Note(id = it) }
        factory.onNotesLoaded(listOf(a.copy(similarNotes = listOf(b, c))))
        factory.onNoteRemoved(b)
        assertEquals(listOf(5003L), factory.notes[0].similarNotes.map { it.id })
        factory.onNoteRemoved(a)
        assertEquals(listOf(5003L to 0), factory.notes.map { it.id to it.similarNotes.size })
    }
}
