/*
 * Makes a VideoView take the full width and height it is offered, whatever the video's aspect
 * ratio.
 */
package com.velbelix.masterclass.video

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * A VideoView that fills all the room it is given, cropping rather than letterboxing.
 */
class FullscreenVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VideoView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize uses the spec's size for EXACTLY and AT_MOST; an UNSPECIFIED spec gives
        // 0.
        setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec)
        )
    }
}
