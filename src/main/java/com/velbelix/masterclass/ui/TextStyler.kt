/*
 * Scales text views to the reader's font size from FontSettings, always starting from each view's
 * first size.
 */
package com.velbelix.masterclass.ui

import android.util.TypedValue
import android.widget.TextView
import com.velbelix.masterclass.R
import lib.app.core.appearance.FontSettings

/**
 * Sizes article text at the reader's chosen font size.
 */
class TextStyler {

    /**
     * The view's own text size times the chosen scale; the own size is kept in a tag so that
     * styling a view again does not scale it twice.
     */
    fun style(textView: TextView) {
        // The first call stores the view's current size, and later calls start from it. Example:
        // with 16 px stored and scale 1.5, every call gives 24 px, not 36 on the second.
        val size = textView.getTag(R.id.text_size) as? Float ?: textView.textSize.also {
            textView.setTag(R.id.text_size, it)
        }
        // With no chosen size the scale is 1, which restores the stored size.
        val scale = FontSettings.instance.currentFontSize?.scale ?: 1f
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
    }

    companion object {
        val instance = TextStyler()
    }
}
