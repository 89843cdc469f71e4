/*
 * Wraps a caller's callback so that a successful account answer first replaces the stored account
 * through AccountManager.update. Only after that does the result reach the caller's own callback,
 * which therefore sees the new state.
 */
package app.main.core.account

import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller

/**
 * Stores the account an account call answers with, then hands the result on to [caller].
 */
class AccountUploadCallback(private val accountManager: AccountManager, private val caller: Caller) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result is AccountResponse && result.ok) accountManager.update(result.data)
        caller.callback?.invoke(result)
    }
}
