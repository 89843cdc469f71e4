package com.velbelix.masterclass.theme

import android.content.Context
import android.content.res.Configuration

/**
 * The app's theme: which one fits a screen, and the colours and sizes read from it.
 */
class ThemeColors(val context: Context) {

    /**
     * Wide screens (600 dp and more) are laid out as tablets.
     */
    fun themeFor(width: Int): String =
        if (width / context.resources.displayMetrics.density >= 600) "tablet" else "phone"

    fun isDark(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    companion object {
        lateinit var instance: ThemeColors
    }
}
