/*
 * Reads colours, dimensions and text styles from the current theme and converts between dp and
 * pixels. Some methods use the context given at construction and others the context passed in, so
 * the resources used differ by method. The shared instance is lateinit: it must be assigned before
 * first use, or reading it throws.
 */
package com.velbelix.masterclass.theme

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.velbelix.masterclass.R
import lib.app.core.appearance.FontSettings

/**
 * The app's theme: which one fits a screen, and the colours and sizes read from it.
 */
class ThemeColors(val context: Context) {

    /**
     * Wide screens (600 dp and more) are laid out as tablets.
     */
    fun themeFor(width: Int): String =
        if (width / context.resources.displayMetrics.density >= 600) "tablet" else "phone"

    /**
     * Only the night bits of uiMode are compared, so an undefined night mode counts as light.
     */
    fun isDarkMode(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Gives the activity (or context) the app's theme; call before its views are inflated.
     */
    fun applyTo(context: Context) {
        // The theme is set on the given context, not on the one held by this object.
        context.setTheme(R.style.Theme_Frappuccino_Default)
    }

    /**
     * References are resolved to the final value. An attribute the theme lacks leaves an empty
     * TypedValue, and resolveColor then returns its data field, 0.
     */
    private fun resolveAttr(context: Context, attr: Int): TypedValue =
        TypedValue().also { context.theme.resolveAttribute(attr, it, true) }

    /**
     * The colour the theme gives the attribute.
     */
    fun resolveColor(context: Context, attr: Int): Int = resolveAttr(context, attr).let {
        // A value backed by a colour resource is loaded through its id, so night variants apply. A
        // literal colour comes straight from data.
        if (it.resourceId != 0) ContextCompat.getColor(context, it.resourceId) else it.data
    }

    /**
     * The theme colour with alpha (0 to 255).
     */
    fun resolveColorWithAlpha(context: Context, attr: Int, alpha: Int): Int =
        resolveColor(context, attr).let { Color.argb(alpha, Color.red(it), Color.green(it), Color.blue(it)) }

    /**
     * Uses the context given at construction.
     */
    fun colorRes(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * The dimension the theme gives the attribute, in pixels.
     */
    fun attrDimension(context: Context, attr: Int): Int =
        resolveAttr(context, attr).getDimension(context.resources.displayMetrics).toInt()

    /**
     * Rounds to whole pixels and gives at least 1 for any nonzero size.
     */
    fun dimenPx(dimenRes: Int): Int = context.resources.getDimensionPixelSize(dimenRes)

    /**
     * Example: at density 2.75, 8 dp gives 22.0 px.
     */
    fun dpToPx(dp: Number): Float = dp.toFloat() * context.resources.displayMetrics.density

    /**
     * Pixels as density-independent pixels, for logs: "24.0dp".
     */
    fun format(px: Int): String = "${px / context.resources.displayMetrics.density}dp"

    /**
     * The space between the parts of a card.
     */
    fun spacing(context: Context): Int = dpToPx(8).toInt()

    /**
     * Styles the text as the theme's text appearance attribute, at the reader's font size.
     */
    fun applyTextAppearance(textView: TextView, attr: Int) {
        // The style is set first, so the scaling below works on the size the style gives. Without
        // a chosen font size, the style's size stays.
        TextViewCompat.setTextAppearance(textView, resolveAttr(textView.context, attr).resourceId)
        FontSettings.instance.currentFontSize?.let {
            // Example: 16 px at scale 1.25 becomes 20 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize * it.scale)
        }
    }

    /**
     * The width content gets in a container that wide: all of it up to the maximal content width
     * (600 dp), that width centred beyond.
     */
    fun widthFor(context: Context, width: Int): Int = minOf(width, dpToPx(600).toInt())

    companion object {
        lateinit var instance: ThemeColors
    }
}
