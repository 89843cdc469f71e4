/*
 * Styles a link in article text and keeps its target URL on the span.
 */
package com.velbelix.masterclass.raml.span

import android.text.TextPaint
import android.text.style.CharacterStyle

/**
 * A link in article text: drawn underlined in the link colour; url is where it leads.
 */
class LinkSpan(val url: String, private val color: Int) : CharacterStyle() {
    /**
     * Only the colour and the underline change; the rest of the paint stays as it was.
     */
    override fun updateDrawState(tp: TextPaint) {
        tp.color = color
        tp.isUnderlineText = true
    }
}
