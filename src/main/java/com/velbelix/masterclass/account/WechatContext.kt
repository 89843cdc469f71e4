/*
 * Wraps the WeChat SDK for one context. It registers the app id from resources on creation, then
 * sends sign-in requests and mini program launches through the same API object.
 */
package com.velbelix.masterclass.account

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velbelix.masterclass.R

/**
 * The WeChat app as the app talks to it: sign-in requests and mini programs go out through [api];
 * the answers come back to wxapi.WXEntryActivity.
 */
class WechatContext(context: Context) {

    private val appId = context.getString(R.string.wechat_app_id)

    /**
     * Every construction creates and registers a new API object. The last argument of createWXAPI
     * turns on the SDK's signature check.
     */
    val api: IWXAPI = WXAPIFactory.createWXAPI(context, appId, true).apply { registerApp(appId) }

    /**
     * Asks WeChat to sign the user in; the answer carries [state] back ("bind", "update", or
     * "login"). False when WeChat could not be asked.
     */
    fun auth(state: String): Boolean = api.sendReq(SendAuth.Req().apply {
        // snsapi_userinfo asks for access to the user's profile, not only their identity.
        scope = "snsapi_userinfo"
        this.state = state
    })

    fun open(path: String, userName: String?) {
        api.sendReq(WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        })
    }
}
