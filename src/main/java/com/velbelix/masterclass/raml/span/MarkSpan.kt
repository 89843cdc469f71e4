/*
 * Highlights marked article text and can hold a view tied to the mark.
 */
package com.velbelix.masterclass.raml.span

import android.text.style.BackgroundColorSpan
import android.view.View

/**
 * The background of marked text; link is the view the marked text is shown in.
 */
class MarkSpan(color: Int) : BackgroundColorSpan(color) {
    var link: View? = null
}
