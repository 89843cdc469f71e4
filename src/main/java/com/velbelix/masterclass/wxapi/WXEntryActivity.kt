/*
 * Receives the WeChat SDK callback after a WeChat login and turns a granted authorization code
 * into an account request. onCreate and onNewIntent pass the intent to the SDK's handleIntent,
 * which calls back into onResp or onReq on this activity. onResp reads the state string sent with
 * the original auth request to choose one of three account endpoints, each paired with its own
 * call class and AuthType flag. The call is launched on Pool.UI through GlobalScope with this
 * activity inside its Caller. The screen stays open only while such a call is started; every other
 * outcome finishes it at once.
 */
package com.velbelix.masterclass.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.account.AuthByWechatCall
import com.velbelix.masterclass.account.AuthCallback
import com.velbelix.masterclass.account.AuthType
import com.velbelix.masterclass.account.BindWechatCall
import com.velbelix.masterclass.account.UpdateByWechatCall
import com.velbelix.masterclass.account.WechatContext
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

/**
 * 微信返回页
 *
 */
class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler, AnkoLogger {

    /**
     * Set in onCreate before any intent is handled, and onNewIntent depends on that order.
     */
    private lateinit var wechatContext: WechatContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        info {  "wechat is callback" }

        setContentView(R.layout.activity_sharing)
        this.wechatContext = WechatContext(this)
        try {
            // A missing or unreadable intent is only logged here, so the activity still shows its
            // layout.
            this.wechatContext.api.handleIntent(this.intent, this)
        } catch (e: Exception) {
            error("start wechat callback activity no intent", e)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        info {  "wechat is callback" }

        // A null intent is ignored; otherwise it replaces the stored intent before the SDK handles
        // it.
        intent ?: return
        setIntent(intent)
        this.wechatContext.api.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        info { "wechat is resp $resp" }
        // Cleared only when a code was received and an account call is started; every other
        // response closes the activity.
        var finish = true

        // A null response throws here. Only auth responses get handling; any other type drops
        // through to finish().
        when (resp!!.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // A failed or cancelled auth shows the SDK's errStr, or the cancelled hint when
                // errStr is null.
                if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.wx_authorization_error,
                                    resp.errStr ?: getString(R.string.hint_cancelled)
                            ), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Safe to cast only because the type was checked above to be COMMAND_SENDAUTH.
                    resp as SendAuth.Resp
                    val code = resp.code
                    if (code == null) {
                        Toast.makeText(
                                this,
                                R.string.wx_authorization_failed, Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The activity stays open because it is passed to the Caller of the
                        // launched call.
                        finish = false
                        // For example, state "update" with code "abc" sends app_name, code "abc"
                        // and force "1" to /v1/account.updateByWechat, with updateAccountFlag.
                        if (resp.state == "update") {
                            val accountManager = AccountManager.instance
                            val caller = Caller(this, AuthCallback(AuthType.updateAccountFlag, this))
                            val api = ApiRequest.builder("/v1/account.updateByWechat").setParams(mapOf(
                                    "app_name" to AppInfo.AppFlags.appName(),
                                    "code" to code,
                                    "force" to "1"
                            )).build()

                            val poolContext = PoolContext(accountManager.context)
                            // GlobalScope ties the call to no lifecycle, so it keeps running even
                            // if this activity is destroyed.
                            GlobalScope.launch(Pool.UI) {
                                UpdateByWechatCall(
                                    poolContext,
                                    api = api, caller = caller).invoke(accountManager)
                            }
                        } else if (resp.state == "bind") {
                            val accountManager = AccountManager.instance
                            val caller = Caller(this, AuthCallback(AuthType.oauthFlag, this))
                            val api = ApiRequest.builder("/v1/account.queryOrAuthByWx").setParams(mapOf(
                                    "app_name" to AppInfo.AppFlags.appName(),
                                    "code" to code
                            )).build()
                            val poolContext = PoolContext(accountManager.context)
                            GlobalScope.launch(Pool.UI) {
                                BindWechatCall(
                                    poolContext,
                                    api = api, caller = caller).invoke(accountManager)
                            }
                        } else {
                            val accountManager = AccountManager.instance
                            val caller = Caller(this, AuthCallback(AuthType.bindWechatFlag, this))
                            val api = ApiRequest.builder("/v1/account.authByWx").setParams(mapOf(
                                    "app_name" to AppInfo.AppFlags.appName(),
                                    "code" to code
                            )).build()
                            val poolContext = PoolContext(accountManager.context)
                            GlobalScope.launch(Pool.UI) {
                                AuthByWechatCall(
                                    poolContext,api = api, caller = caller).invoke(accountManager)
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path, but true only for errors, a missing code, or non-auth responses.
        if (finish) finish()
    }

    /**
     * Requests sent from WeChat to this app are ignored and do not close the activity.
     */
    override fun onReq(req: BaseReq?) {}
}
