/*
 * Tests how MarkableTextView turns a press into a mark. view builds one laid out at 4000 by 200
 * px, wide enough that each text stays on one line. markAt presses just right of a character's
 * leading edge and reports the mark's start, end and type. The cases cover sentence bounds,
 * reaching toward a start mark, whole-paragraph mode, and finding links and notes under the press.
 */
package com.velbelix.masterclass.raml.ui

import android.text.Spanned
import android.text.SpannedString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.span.LinkSpan
import com.velbelix.masterclass.raml.span.MarkSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkableTextViewTest {

    private fun view(text: CharSequence, position: Int = 0) = MarkableTextView(RuntimeEnvironment.getApplication()).apply {
        this.text = text
        this.position = position
        layoutParams = ViewGroup.LayoutParams(4000, 200)
        measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        layout(0, 0, 4000, 200)
    }

    /**
     * One pixel right of the character's leading edge, so the press falls inside that character.
     */
    private fun MarkableTextView.x(offset: Int) = layout.getPrimaryHorizontal(offset) + 1

    private fun MarkableTextView.markAt(offset: Int, start: MarkInfo? = null) =
        createMark(start, x(offset), 5f)?.let { listOf(it.start, it.end, it.type) }

    @Test
    fun aPressMarksTheSentenceAroundIt() {
        // Offset 4 is 界 in 世界！, the sentence after 。, so the mark runs from 3 to 6 and includes
        // the closing ！.
        assertEquals(listOf(3, 6, 0), view("你好。世界！再见").markAt(4))
        // a sentence end followed by a closing quote does not end the sentence
        assertEquals(listOf(0, 12, 0), view("他说：“好。”然后走了。").markAt(8))
        // a period ends one only before a space, not inside "..."
        assertEquals(listOf(3, 9, 0), view("Hi. Yo... ok").markAt(4))
        val marked = view("你好。世界！再见")
        marked.markAt(4)
        // Creating a mark also puts one MarkSpan over the same range of the text.
        assertEquals(listOf(3 to 6), (marked.text as Spanned).let { t -> t.getSpans(0, 8, MarkSpan::class.java).map { t.getSpanStart(it) to t.getSpanEnd(it) } })
        marked.clearMark()
        assertEquals(0, (marked.text as Spanned).getSpans(0, 8, MarkSpan::class.java).size)
    }

    @Test
    fun aSelectionReachesTowardTheStartMarkAndOneParagraphModeMarksItAll() {
        val start = MarkInfo(1, 0, 2)
        // The same press and start mark reach back to offset 0 when the view's position is 2, and
        // forward to the text end, 8, when it is 0.
        assertEquals(listOf(0, 6, 0), view("你好。世界！再见", position = 2).markAt(4, start))
        assertEquals(listOf(3, 8, 0), view("你好。世界！再见", position = 0).markAt(4, start))
        val whole = view("第一段。还有一句。").apply { multiSelection = false }
        // With multiSelection off, a press marks the whole paragraph, 0 to 9, with type 2.
        assertEquals(listOf(0, 9, 2), whole.markAt(5))
        // A press at x 5000, beyond the 4000 px width, hits no character and gives null.
        assertNull(whole.createMark(null, 5000f, 5f))
    }

    @Test
    fun queryNoteFindsTheShortestNoteAtThePressAndQueryLinkItsUrl() {
        // The link covers 看这里, offsets 0 to 3.
        val text = SpannedString(SpannableStringBuilder("看这里。").apply { setSpan(LinkSpan("https://web.example/a/1/", 0), 0, 3, 0) })
        val view = view(text)
        assertEquals("https://web.example/a/1/", view.queryLink(view.x(1), 5f))
        // y 500 lies below the 200 px view, so no link is found there.
        assertNull(view.queryLink(view.x(1), 500f))
        // The marks of both notes carry id p1, matching this pid.
        view.pid = "p1"
        val long = Note(id = 1, start = 0, end = 4, marks = listOf(MarkInfo(start = 0, end = 4, id = "p1")))
        val short = Note(id = 2, start = 1, end = 3, marks = listOf(MarkInfo(start = 1, end = 3, id = "p1")))
        view.notes = listOf(long, short)
        // At offset 2 both notes cover the press and the shorter one, id 2 spanning 1 to 3, is
        // returned; at offset 0 only the long note does.
        assertEquals(2L, view.queryNote(view.x(2), 5f)?.id)
        assertEquals(1L, view.queryNote(view.x(0), 5f)?.id)
    }
}
