/*
 * Paints a preview layout in the theme's background colour, which it reads through
 * ThemeColors.instance, so that instance must already be set.
 */
package com.velbelix.masterclass.theme

import android.widget.LinearLayout

/**
 * How reading previews look: the theme's background behind the sample text.
 */
class PreviewTheme {

    fun applyBackground(layout: LinearLayout) {
        layout.setBackgroundColor(ThemeColors.instance.resolveColor(layout.context, android.R.attr.colorBackground))
    }

    companion object {
        val instance = PreviewTheme()
    }
}
