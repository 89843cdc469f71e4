/*
 * Click handlers for the profile editing screen: going back, reloading, syncing from WeChat,
 * picking an avatar and renaming. The WeChat and avatar handlers only start an outside flow (the
 * WeChat app, the image picker), whose answer comes back to the activity. Renaming chains two
 * Callers. AccountUploadCallback stores the returned account first, and then the screen's own
 * callback refreshes the screen or shows the error.
 */
package app.main.core.page.account

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import app.main.core.account.AccountUploadCallback
import com.esafirm.imagepicker.features.ImagePicker
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.account.WechatContext
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.page.account.AccountEditProfileActivity

class BackClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.onBackPressed()
}

class RefreshCallbackAction(private val activity: AccountEditProfileActivity) : () -> Unit {
    override fun invoke() = activity.refresh()
}

/**
 * Takes the name and avatar from WeChat: WeChat answers with state "update", and the screen
 * reloads the account when it comes back.
 */
class SyncWeChatListener(private val preference: Preference, private val fragment: Fragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(p: Preference?): Boolean {
        if (!WechatContext(fragment.requireActivity()).auth("update")) {
            Toast.makeText(preference.context, R.string.hint_wechat_unavailable, Toast.LENGTH_SHORT).show()
        }
        // Returning true marks the click as handled, whether or not WeChat could be asked.
        return true
    }
}

/**
 * Picks one image; the activity's onActivityResult uploads it.
 */
class UploadAvatarListener(private val fragment: Fragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(p: Preference?): Boolean {
        ImagePicker.create(fragment.requireActivity()).single().start()
        return true
    }
}

/**
 * Asks for a new name and sends it; the server refuses an empty one.
 */
class EditNameListener(
    private val preference: Preference,
    private val fragment: AccountEditProfileActivity.AccountEditProfileFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(p: Preference?): Boolean {
        val context = fragment.requireContext()
        val input = EditText(context).apply {
            id = android.R.id.edit
            // The field starts with the current name; with no signed-in user it gets null, which
            // TextView shows as empty text.
            setText(AccountManager.instance.currentUser()?.name)
        }
        AlertDialog.Builder(context)
            .setTitle(preference.title)
            .setView(input)
            .setPositiveButton(R.string.action_confirm) { _, _ ->
                val caller = Caller(context) {
                    if (it.ok) fragment.refreshCallback()
                    else Toast.makeText(context, it.error?.desc, Toast.LENGTH_SHORT).show()
                }
                // The outer caller runs the request, and its callback is AccountUploadCallback.
                // That callback updates AccountManager before passing the result to the inner
                // caller, so the account is already stored when refreshCallback runs.
                Caller(context, AccountUploadCallback(AccountManager.instance, caller))
                    .send<AccountResponse>(ApiRequest.builder("/v1/account.updateName").param("name", input.text.toString()).build())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        return true
    }
}
