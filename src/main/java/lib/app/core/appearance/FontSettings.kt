/*
 * Holds the reading font's size table and the chosen size and typeface in one shared instance.
 */
package lib.app.core.appearance

/**
 * The reading font: the chosen size (kept in the FONT_SETTING preferences under FONT_SIZE_KEY)
 * and typeface (TYPE_FACE_KEY).
 */
class FontSettings {

    class FontSize(val key: String, val scale: Float)

    /**
     * Scales are relative to "default": "large" at 1.125 turns a base of 16 into 18. The nullable
     * key lets a missing stored key look up null.
     */
    val sizes: Map<String?, FontSize> = listOf(
        FontSize("small", 0.875f),
        FontSize("default", 1f),
        FontSize("large", 1.125f),
        FontSize("xlarge", 1.25f)
    ).associateBy { it.key }

    var currentFontSize: FontSize? = null

    var typeFace: String? = null

    companion object {
        /**
         * Reading instance before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance: FontSettings
    }
}
