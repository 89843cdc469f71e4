/*
 * Keeps the single signed-in account in a LiveData and in the "account" preferences file as Gson
 * JSON, with the lock and membership state stored under their own keys. update is the one write
 * path for the account: it sets the LiveData, then stores or removes the JSON. fetchAccount asks
 * the server, keeps the old token when the answer has none, and calls update; refresh does this
 * only when a token is held. The companion instance is lateinit and must be set before any access.
 */
package com.velbelix.masterclass.account

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.model.User
import lib.app.core.account.UserState
import org.jetbrains.anko.AnkoLogger

/**
 * Holds the signed-in account (the one [account] LiveData), keeps it in preferences and refreshes
 * it from the server.
 */
class AccountManager(val context: Context) : AnkoLogger {

    lateinit var firebaseAuth: FirebaseAuth

    val gson = Gson()

    val account = MutableLiveData<AccountInfo?>()

    var profileFilled = false

    var onboardVersion = 0

    var onboardWandoujia = -1L

    var profile = UserState(false, null)

    /**
     * A locked account may read but not subscribe or import until it is unlocked.
     */
    var isLocked = false
        private set

    /**
     * Membership end time in ms; negative when the account has none.
     */
    var expireTime = -1L
        private set

    fun preferences(): SharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun clearStoredAccount() {
        preferences().edit().remove("account").apply()
    }

    /**
     * Sets the account and stores it, so the next start restores it.
     */
    fun update(info: AccountInfo?) {
        // setValue on MutableLiveData must run on the main thread, so update must be called there.
        account.value = info
        if (info == null) {
            clearStoredAccount()
        } else {
            // apply writes to disk asynchronously; the LiveData is already current, so readers do
            // not wait on storage.
            preferences().edit().putString("account", gson.toJson(info)).apply()
        }
    }

    /**
     * Signed in means a token is held; an account without a token counts as signed out.
     */
    fun isLoggedIn() = account.value?.token != null

    fun currentUser(): User? = account.value?.user

    fun getUserId(): Long? = currentUser()?.uid

    fun isOnboarded() = onboardVersion > 0

    /**
     * Users who onboarded or signed in before the install version was recorded.
     */
    fun isOldUser() = onboardVersion > 0 || isLoggedIn()

    fun isAuthorized() = isLoggedIn() && !isLocked

    /**
     * Members may play every item, samples included.
     */
    fun hasFullAccess() = AppFlags.isMember()

    /**
     * Reads the stored lock and membership state again; the caller, if any, is told when done.
     */
    fun reloadState(caller: Caller?) {
        val sp = preferences()
        isLocked = sp.getBoolean("locked", false)
        expireTime = sp.getLong("expire_time", -1L)
        // A made-up ok result, so callers can treat the reload like a finished request.
        caller?.callback?.invoke(ApiResult().apply { ok = true })
    }

    fun updateLock(locked: Boolean) {
        isLocked = locked
        preferences().edit().putBoolean("locked", locked).apply()
    }

    /**
     * Loads the account from the server; a successful answer replaces the stored account.
     */
    fun fetchAccount(caller: Caller) {
        Caller(caller.context) { result ->
            if (result is AccountResponse && result.ok) {
                // Example: an answer whose token is null keeps the current token, so the session
                // survives a fetch that omits it.
                result.data?.let { update(it.copy(token = it.token ?: account.value?.token)) }
            }
            caller.callback?.invoke(result)
        }.send<AccountResponse>(ApiRequest.api("/v1/account.get"))
    }

    fun refresh() {
        if (isLoggedIn()) fetchAccount(Caller(context))
    }

    fun refreshUser() = refresh()

    companion object {
        lateinit var instance: AccountManager
    }
}
