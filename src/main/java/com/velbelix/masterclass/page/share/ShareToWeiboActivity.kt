/*
 * Shares a target to Weibo through the Weibo SDK's WbShareHandler, sending a web page when a url
 * is present and plain text otherwise. When a thumbnail URL is given, Picasso fetches it first and
 * the page is sent from the load callback, with or without the bitmap. The share result comes back
 * through onActivityResult into doResultIntent with this activity as the WbShareCallback, and each
 * of the three callbacks finishes the activity.
 */
package com.velbelix.masterclass.page.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.velbelix.masterclass.action.ShareTarget
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import com.sina.weibo.sdk.utils.Utility
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class ShareToWeiboActivity : BaseShareActivity(), WbShareCallback, AnkoLogger {
    /**
     * 微博客户端接口
     */
    private val shareHandler: WbShareHandler by lazy {
        WbShareHandler(this@ShareToWeiboActivity).apply {
            registerApp()
        }
    }

    /**
     * The thumbnail's target, held here because Picasso holds its targets only weakly.
     */
    private var thumbnailTarget: Target? = null

    override fun processShareTarget(shareTarget: ShareTarget): Boolean {
        // url takes priority over text, which takes priority over summary; when all three are null
        // or empty, nothing is sent.
        if (!shareTarget.url.isNullOrEmpty()) {
            if (shareTarget.thumbnailUrl.isNullOrEmpty()) {
                info { "image download skip" }
                sendWebPage(shareTarget.url, shareTarget.title, null)
            } else {
                // The thumbnail is resized and center-cropped to 256 by 256 pixels before being
                // attached; a failed load still sends the page, just without an image.
                Picasso.get().load(shareTarget.thumbnailUrl)
                        .resize(256, 256).centerCrop()
                        .into(object : Target {
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                info { "image download failed" }
                                sendWebPage(shareTarget.url, shareTarget.title)
                            }

                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                info { "image download success" }
                                sendWebPage(shareTarget.url, shareTarget.title, bitmap)
                            }
                        }.also { thumbnailTarget = it })
            }
        } else if (!shareTarget.text.isNullOrEmpty()) {
            sendText(shareTarget.text)
        } else if (!shareTarget.summary.isNullOrEmpty()) {
            sendText(shareTarget.summary)
        }
        // Returns false on every path, including when sending still waits on the asynchronous
        // thumbnail load.
        return false
    }

    private fun sendText(text: String?) {
        WeiboMultiMessage().apply {
            textObject = TextObject().apply {
                this.text = text
            }
        }.also {
            shareHandler.shareMessage(it, false)
        }
    }

    private fun sendWebPage(url: String?, title: String?, thumbnail: Bitmap? = null) {
        WeiboMultiMessage().apply {
            mediaObject = WebpageObject().apply {
                // Each web page message gets a freshly generated GUID as its identifier.
                identify = Utility.generateGUID()
                this.title = title
                this.actionUrl = url
                if (thumbnail != null) {
                    setThumbImage(thumbnail)
                }
            }
        }.also {
            shareHandler.shareMessage(it, false)
        }
    }

    override fun network(): String {
        return "weibo"
    }

    /**
     * All three outcomes close the activity and differ only in the logged message.
     */
    override fun onWbShareSuccess() {
        info { "user success share to weibo" }
        finish()
    }

    override fun onWbShareCancel() {
        info { "user cancel share to weibo" }
        finish()
    }

    override fun onWbShareFail() {
        info { "user fail share to weibo" }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The returned data is handed to the share handler with this activity as the callback
        // receiver for the outcome methods above.
        shareHandler.doResultIntent(data, this)
    }
}
