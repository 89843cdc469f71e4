// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by any registry): the message
// classes the app fills in.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap

open class BaseMediaObject {
    var identify: String? = null
    var title: String? = null
    var actionUrl: String? = null
    var thumbImage: Bitmap? = null
        private set

    fun setThumbImage(bitmap: Bitmap) {
        thumbImage = bitmap
    }
}

class WebpageObject : BaseMediaObject()

class TextObject {
    var text: String? = null
}

class WeiboMultiMessage {
    var textObject: TextObject? = null
    var mediaObject: BaseMediaObject? = null
}
