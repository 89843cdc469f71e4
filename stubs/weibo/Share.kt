// Stand-in for the Weibo SDK's share handler: it records each message it is given and asks the
// (absent) Weibo app for it as an activity for result; the answer is read back by
// doResultIntent, which calls the callback as the SDK does.
package com.sina.weibo.sdk.share

import android.app.Activity
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage

interface WbShareCallback {
    fun onWbShareSuccess()
    fun onWbShareCancel()
    fun onWbShareFail()
}

class WbShareHandler(private val activity: Activity) {

    fun registerApp() = Unit

    /**
     * Unlike the SDK, which packs the message into the Intent it sends to Weibo, this stub keeps
     * the message only in messages and sends just clientOnly.
     */
    fun shareMessage(message: WeiboMultiMessage, clientOnly: Boolean) {
        messages.add(message)
        activity.startActivityForResult(Intent(ACTION_SHARE).putExtra("clientOnly", clientOnly), REQUEST_CODE)
    }

    /**
     * Reads the Weibo app's answer (EXTRA_ERR_CODE: 0 shared, 1 cancelled, 2 failed); no answer
     * counts as cancelled.
     */
    fun doResultIntent(data: Intent?, callback: WbShareCallback) {
        when (data?.getIntExtra(EXTRA_ERR_CODE, 1) ?: 1) {
            0 -> callback.onWbShareSuccess()
            1 -> callback.onWbShareCancel()
            else -> callback.onWbShareFail()
        }
    }

    companion object {
        const val ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY"
        const val EXTRA_ERR_CODE = "_weibo_resp_errcode"
        const val REQUEST_CODE = 765

        /** Every message shared since the process started, last one last. */
        val messages = mutableListOf<WeiboMultiMessage>()
    }
}
