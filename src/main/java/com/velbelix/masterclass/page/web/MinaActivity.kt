/*
 * Serves as a pass-through screen that asks the user to confirm a jump to a WeChat mini program.
 * onCreate reads the user_name and path extras, records an opened_mina event and looks up a
 * display name for user_name. It then shows a confirm dialog. Both choices finish the activity,
 * and only continuing calls WechatContext.open.
 */
package com.velbelix.masterclass.page.web

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.analytics.EventTracker
import com.velbelix.masterclass.util.ViewUtils
import com.velbelix.masterclass.account.WechatContext
import com.velbelix.masterclass.R

class MinaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userName = intent.getStringExtra("user_name")
        val path = intent.getStringExtra("path")
        // A missing user_name is tracked with an empty type.
        EventTracker.instance.track("opened_mina", mapOf("type" to (userName ?: "")))
        val minaName = AppInfo.AppFlags.minaNames().get(userName)
        // When no name is found, the hint is formatted with an empty string.
        val hint =
            getString(R.string.format_hint_redirect_to_wechat_mina, minaName ?: "")
        // First callback cancels, second one continues to the mini program
        ViewUtils.showConfirmDialog(
            this,
            hint,
            getString(R.string.action_continue),
            {
                finish()
            },
            {
                // A missing path becomes an empty string, while userName is passed through even if
                // null.
                WechatContext(this).open(path ?: "", userName)
                finish()
            })
    }
}
