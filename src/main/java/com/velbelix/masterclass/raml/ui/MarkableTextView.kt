/*
 * A text view that highlights a sentence-sized range of its text under a touch point and reports
 * which link or note lies under a point. createMark turns coordinates into a character offset and
 * widens it to sentence bounds, or to the whole text when multiSelection is off. It then merges
 * that range with a mark started elsewhere, possibly in another paragraph, and passes the result
 * to setMark. setMark and clearMark share markStart, markEnd and markSpan, and markSpan must hold
 * the spans last applied so that they can be removed. queryLink and queryNote both use
 * queryOffsetInRange, which rejects points outside the drawn area.
 */
package com.velbelix.masterclass.raml.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.mark.Markable
import com.velbelix.masterclass.raml.span.LinkSpan
import com.velbelix.masterclass.raml.span.MarkSpan
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.setSpan
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

class MarkableTextView : AppCompatTextView, Markable, AnkoLogger {

    /**
     * Holds the spans applied by the previous setMark call so that the next call can remove them
     * before adding new ones.
     */
    private val markSpan = mutableListOf<Any>()

    private var markStart: Int = 0
    private var markEnd: Int = 0
    /**
     * When false, a touch inside the view marks all of the text instead of one sentence. It is
     * read from the multiSelection attribute and defaults to true.
     */
    var multiSelection = true
    override var position: Int = 0
    override var notes = listOf<Note>()
    var pid = ""

    /**
     * This constructor skips init, so multiSelection stays true whatever the XML says.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(
        context: Context,
        attrs: AttributeSet?
    ) {
        context.obtainStyledAttributes(attrs, R.styleable.MarkableTextView).apply {
            multiSelection = this?.getBoolean(R.styleable.MarkableTextView_multiSelection, true)
                ?: true
            this?.recycle()
        }
    }

    override fun clearMark() {
        info { "selection clear, $markStart $markEnd" }
        setMark(0, 0, true)
    }

    override fun createMark(
        startMark: MarkInfo?,
        x: Float,
        y: Float
    ): MarkInfo? {

        if (multiSelection) {
            val offset = getOffsetForPosition(x, y)
            val rawRange = findStartEnd(
                if (offset < 0) text.length - 1 else offset
            )
            var start = rawRange[0]
            var end = rawRange[1]
            // With no start mark, or one in this paragraph, the touched sentence is joined with
            // the start mark's range. If endPosition points to an earlier paragraph the range runs
            // from 0, and if it points to a later one the range runs to the end.
            if (startMark == null || startMark.position == position) {
                start = Math.min(start, startMark?.start ?: start)
                end = Math.max(end, startMark?.end ?: end)
                if (startMark?.endPosition != null) {
                    if (startMark.endPosition!! < startMark.position) {
                        start = 0
                    } else if (startMark.endPosition!! > startMark.position) {
                        end = text.length
                    }
                }
            } else {
                info { "selection one more paragraph" }
                // The start mark is in another paragraph, so the range extends toward it. For
                // example, position 3 with startMark.position 1 gives start 0 and keeps the
                // sentence's end.
                if (position < startMark.position) {
                    end = text.length
                } else if (position > startMark.position) {
                    start = 0
                }
            }
            setMark(start, end, false)
            info {
                "selection at $x, $y, offset $offset on ${rawRange[0]}, ${rawRange[1]} $start, $end"
            }
        } else {
            val drawingRect = Rect()
            getDrawingRect(drawingRect)
            if (drawingRect.contains(x.toInt(), y.toInt())) {
                setMark(0, text.length, false)
                info { "selection mark all" }
            } else {
                setMark(0, 0, true)
                info { "selection out of range" }
            }
        }
        // The result is null only when both marks are 0. The last argument is 0 in sentence mode
        // and 2 in whole-text mode.
        return if (markStart != markEnd || markStart != 0) {
            MarkInfo(
                position,
                markStart,
                markEnd,
                if (multiSelection) 0 else 2
            )
        } else {
            null
        }
    }

    private fun bound(i: Int, min: Int, max: Int): Int =
        if (i > max) max else if (i < min) min else i

    // Returns the start and end offsets of the sentence around the given offset
    private fun findStartEnd(offset: Int): IntArray {
        // Scans back from just before the clamped offset. Index -1 reads as a null char, which
        // counts as a break, so the start is the break index plus 1. For "Hi. Yo!" at offset 5,
        // the backward break is at 2 and the forward break is at 6, giving [3, 7), that is " Yo!".
        val before = (bound(offset, 0, text.lastIndex) - 1 downTo -1).firstOrNull {
            isValidBreak(text.getOrNull(it), text.getOrNull(it + 1))
        } ?: -1
        // At the last index the next char is null. This is a break only if the current char is a
        // sentence end; otherwise after stays -1 and the end becomes text.length.
        val after = (bound(offset, 0, text.length) until text.length).firstOrNull {
            isValidBreak(text.getOrNull(it), text.getOrNull(it + 1))
        } ?: -1
        return intArrayOf(
            if (before < 0) 0 else before + 1,
            if (after < 0) text.length else after + 1
        )
    }

    // A sentence breaks after a sentence end not followed by a trailing mark,
    // or after a period followed by a space
    private fun isValidBreak(current: Char?, next: Char?): Boolean {
        // Because trailers include the end marks themselves, a run such as "?!" breaks only after
        // its last mark. A period breaks only when a space follows it.
        return current == null || (if (current in SENTENCE_ENDS) {
            next !in SENTENCE_TRAILERS
        } else {
            current in PERIODS && next in PERIOD_FOLLOWERS && next !in PERIODS
        })
    }

    private fun queryOffsetInRange(
        x: Float,
        y: Float
    ): Int? {
        val offset = getOffsetForPosition(x, y)
        if (offset < 0) {
            return null
        }
        val drawingRect = Rect()
        getDrawingRect(drawingRect)
        if (drawingRect.contains(x.toInt(), y.toInt())) {
            return offset
        }
        return null
    }

    @SuppressLint("ResourceAsColor")
    fun setMark(
        start: Int,
        end: Int,
        undo: Boolean
    ) {
        // Set when the text was not already a SpannableString. The new wrapper must then be
        // assigned back to text for the spans to show.
        var wrapped = false
        if (undo) {
            markStart = 0
            markEnd = 0
        } else {
            markStart = start
            markEnd = end
        }
        debug(
            "set span " +
                "position = $position " +
                "start = $markStart end = $markEnd length = ${text.length} mark = $markSpan"
        )
        val mText = text
        val spannable = mText as? SpannableString ?: SpannableString(mText).also {
            wrapped = true
        }
        // Old spans are removed first so that repeated calls never stack highlights.
        if (markSpan.isNotEmpty()) {
            markSpan.forEach {
                spannable.removeSpan(it)
            }
            markSpan.clear()
        }

        val colorPrimary = ThemeColors.instance.resolveColor(context, R.attr.colorQingmangDark)
        val textOnPrimary = ThemeColors.instance.resolveColor(context, R.attr.colorOnQingmang)
        // An empty, reversed or out-of-range span adds nothing, which is how undo (0, 0) clears
        // the highlight.
        if (markStart < markEnd && markStart >= 0 && markEnd <= text.length) {
            // The MarkSpan is built with the primary color and given a reference back to this
            // view. It is paired with a text color span over the same range.
            markSpan.add(MarkSpan(colorPrimary).apply {
                link = this@MarkableTextView
            })
            markSpan.add(ForegroundColorSpan(textOnPrimary))
            markSpan.forEach {
                spannable.setSpan(it, markStart, markEnd)
            }
        }
        if (wrapped) {
            text = spannable
            info { "text was updated for marking" }
        }
        invalidate()
    }

    override fun queryLink(
        x: Float,
        y: Float
    ): String? {
        return queryOffsetInRange(x, y)?.let {
            val spannedString = text
            // Only SpannedString text is searched; any other text type yields null. The first
            // LinkSpan covering [offset, offset + 1) supplies the url.
            return if (spannedString is SpannedString) {
                spannedString.getSpans(it, it + 1, LinkSpan::class.java).let { spans ->
                    AnkoLogger("test").info { "xxxxx link 2 $spans" }
                    return@let if (!spans.isNullOrEmpty()) {
                        spans.first().url
                    } else {
                        null
                    }
                }
            } else {
                return null
            }
        }
    }

    override fun queryNote(
        x: Float,
        y: Float
    ): Note? {
        return queryOffsetInRange(x, y)?.let { offset ->
            var note: Note? = null
            // Among notes in range for pid, the candidate is replaced whenever compareRange
            // against the current candidate (null at first) is negative. The result is the last
            // note to win that comparison.
            notes.forEach {
                if (it.inRange(pid, offset)) {
                    if (it.compareRange(note) < 0) {
                        note = it
                    }
                }
            }
            return note
        }
    }

    override fun view(): View = this

    companion object {
        // Characters that end a sentence
        val SENTENCE_ENDS = setOf(
            '\u3002', '\uff01', '!', '\uff1f', '?', ';', '\uff1b', '\u2026'
        )

        // Characters that may still follow a sentence end, such as closing quotes and brackets
        val SENTENCE_TRAILERS = setOf(
            '\u300d', '\u201d', ')', '\uff09', '\u300b', '\u3011', '\u300f', '}', ']', '>'
        ) + SENTENCE_ENDS

        val PERIODS = setOf('.')

        /**
         * The period itself is listed, but isValidBreak rejects a period as the next char, so only
         * a space after a period makes a break.
         */
        val PERIOD_FOLLOWERS = setOf(' ') + PERIODS
    }
}
