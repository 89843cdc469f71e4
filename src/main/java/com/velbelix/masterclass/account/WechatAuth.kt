/*
 * Handles the server side of a WeChat answer. AuthByWechatCall and its two subclasses run the
 * request built for that answer and route its result through AccountUploadCallback, so the
 * returned account is stored before the caller's callback runs. AuthCallback logs the outcome,
 * shows a toast on failure and finishes the activity.
 */
package com.velbelix.masterclass.account

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.main.core.account.AccountUploadCallback
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.asyncApi
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * What a WeChat answer was asked for: the account's profile synced from WeChat, a sign-in, or
 * binding WeChat to the account.
 */
enum class AuthType { updateAccountFlag, oauthFlag, bindWechatFlag }

/**
 * Ends a WeChat answer: a failure is shown, and the screen that received the answer closes.
 */
class AuthCallback(private val type: AuthType, private val activity: Activity) : (ApiResult) -> Unit, AnkoLogger {
    override fun invoke(result: ApiResult) {
        info { "wechat $type done: ${result.ok}" }
        if (!result.ok) {
            // The server's desc, or the generic failure text when desc is null, is formatted into
            // the authorization error string.
            Toast.makeText(activity, activity.getString(R.string.wx_authorization_error,
                result.error?.desc ?: activity.getString(R.string.wx_authorization_failed)), Toast.LENGTH_SHORT).show()
        }
        // Finishes on success and failure alike, so the screen never stays open after an answer.
        activity.finish()
    }
}

/**
 * Sends a WeChat code to the server; the account it answers with is stored, then [caller] is told.
 */
open class AuthByWechatCall(private val context: PoolContext<Context>, private val api: ApiRequest, private val caller: Caller) {
    suspend operator fun invoke(accountManager: AccountManager) {
        val callback = AccountUploadCallback(accountManager, caller)
        context.asyncApi<AccountResponse, Context>(api) { result, _ -> callback(result) }
    }
}

class BindWechatCall(context: PoolContext<Context>, api: ApiRequest, caller: Caller) : AuthByWechatCall(context, api, caller)

class UpdateByWechatCall(context: PoolContext<Context>, api: ApiRequest, caller: Caller) : AuthByWechatCall(context, api, caller)
