/*
 * Makes an article image markable as a whole. createMark tints the image when the touch point lies
 * inside its drawing area, and clears the tint otherwise. Whatever the touch point, a note lookup
 * gives the first note and a link lookup gives link.
 */
package com.velbelix.masterclass.raml.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.mark.Markable
import com.velbelix.masterclass.theme.ThemeColors

/**
 * The image of an article element: a mark takes the whole image (type 2), shown as a tint; link
 * is where the image leads.
 */
class MarkableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs), Markable {

    override var position: Int = 0
    override var notes = listOf<Note>()
    var link: String? = null

    override fun clearMark() {
        clearColorFilter()
    }

    override fun createMark(startMark: MarkInfo?, x: Float, y: Float): MarkInfo? {
        val rect = Rect()
        // getDrawingRect includes the scroll offset, so the point is tested in the view's own
        // coordinates.
        getDrawingRect(rect)
        if (!rect.contains(x.toInt(), y.toInt())) {
            clearMark()
            return null
        }
        // Alpha 80 of 255 lets the image show through the tint.
        setColorFilter(ThemeColors.instance.resolveColorWithAlpha(context, R.attr.colorQingmangDark, 80))
        // startMark plays no part here: start 0 to end 1 with type 2 stands for the whole element.
        return MarkInfo(position, 0, 1, 2)
    }

    override fun queryLink(x: Float, y: Float): String? = link

    override fun queryNote(x: Float, y: Float): Note? = notes.firstOrNull()

    override fun view(): View = this
}
