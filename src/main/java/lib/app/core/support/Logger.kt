/*
 * Registers the signed-in user with the support messenger SDK and mirrors its unread conversation
 * count. LoggerObserver calls registerUser whenever account info with a token arrives.
 */
package lib.app.core.support

import android.app.Application
import androidx.lifecycle.Observer
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

/**
 * The support messenger (Intercom): the signed-in user is registered with it, and its unread
 * conversation count is kept.
 */
class Logger(val application: Application) {

    var unreadCount = 0
        private set

    /**
     * The listener only stores the latest count; readers see it through unreadCount, which only
     * this listener can set.
     */
    val listener = object : UnreadConversationCountListener {
        override fun onCountUpdate(unreadCount: Int) {
            this@Logger.unreadCount = unreadCount
        }
    }

    fun registerUser() {
        // Nothing is registered without a user id; the id is sent as its decimal string.
        AccountManager.instance.getUserId()?.let { Intercom.client().registerIdentifiedUser(it.toString()) }
    }

    companion object {
        const val apiKey = "android_sdk-masterclass"
        const val appId = "masterclass"

        lateinit var instance: Logger
    }
}

/**
 * Registers each user who signs in later.
 */
class LoggerObserver(private val logger: Logger) : Observer<AccountInfo?> {
    override fun onChanged(t: AccountInfo?) {
        // Sign-out, a null account or one without a token, registers nothing and unregisters no
        // one.
        if (t?.token != null) logger.registerUser()
    }
}
