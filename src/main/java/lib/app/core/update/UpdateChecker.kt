/*
 * Fetches the upgrade answer and keeps its text in UpdatesHolder for the launcher. UpdateObserver
 * runs prepare and then check once, on the first account info that carries a token.
 */
package lib.app.core.update

import android.content.Context
import androidx.lifecycle.Observer
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.CheckUpgradeResponse
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.feature.updates.UpdatesHolder

/**
 * Asks the server whether a newer version exists; its notes wait in UpdatesHolder for the
 * launcher to show.
 */
class UpdateChecker(val context: Context) {

    fun prepare() {
        // Clearing first keeps notes from an earlier check from showing twice.
        UpdatesHolder.instance.updates.clear()
    }

    fun check() {
        Caller(context) { result ->
            if (result is CheckUpgradeResponse && result.ok) {
                // The first non-null of description, versionName and downloadUrl is kept: no
                // description but version "5.2" stores "5.2".
                UpdatesHolder.instance.updates.add(result.description ?: result.versionName ?: result.downloadUrl)
            }
        }.send<CheckUpgradeResponse>(ApiRequest.api("/v2/app.checkUpgrade"))
    }

    companion object {
        lateinit var instance: UpdateChecker
    }
}

/**
 * Checks once, when a user signs in.
 */
class UpdateObserver(private val checker: UpdateChecker) : Observer<AccountInfo?> {
    private var checked = false

    override fun onChanged(t: AccountInfo?) {
        // checked lives as long as the observer, so signing out and back in does not check again.
        if (t?.token != null && !checked) {
            checked = true
            checker.prepare()
            checker.check()
        }
    }
}
