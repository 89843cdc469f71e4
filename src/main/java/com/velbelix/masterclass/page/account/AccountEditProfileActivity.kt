/*
 * Shows the signed-in user's profile and lets them upload a new avatar. Each time the activity
 * resumes, it fetches the account and, on success, fills the avatar, name, title, intro and guide
 * text from the shared AccountManager value. For some users it also places a preference fragment
 * whose entries get click listeners. When an image picker result arrives, the first picked file is
 * uploaded while a progress overlay is shown. The upload callback then either shows an error toast
 * or refreshes the profile.
 */
package com.velbelix.masterclass.page.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.velbelix.masterclass.account.AccountManager
import app.main.core.account.AccountUploadCallback
import app.main.core.common.AvatarUploader
import com.velbelix.masterclass.util.setAvatar
import com.velbelix.masterclass.config.AppFlags
import app.main.core.page.account.BackClickListener
import app.main.core.page.account.EditNameListener
import app.main.core.page.account.RefreshCallbackAction
import app.main.core.page.account.SyncWeChatListener
import app.main.core.page.account.UploadAvatarListener
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.Caller
import com.esafirm.imagepicker.features.ImagePicker
import kotlinx.android.synthetic.main.activity_account_edit_profile.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import java.io.File

class AccountEditProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_edit_profile)
        trackPage("/account_edit_profile/", true)
    }

    override fun onResume() {
        super.onResume()
        trackResume()
        // Because the fetch runs in onResume, the profile is reloaded every time the screen comes
        // back to the foreground, not only on first creation.
        refresh()
    }

    internal fun refresh() {
        AccountManager.instance.fetchAccount(Caller(this) {
            // The views are only rebuilt when the fetch reports ok; on failure they keep whatever
            // they showed before.
            if (it.ok) {
                updateUserInfo()
            }
        })
    }

    private fun updateUserInfo() {
        val activity = this
        toolbar.setNavigationOnClickListener(BackClickListener(activity))

        // A null account or null user stops here, after the back listener is already set, so the
        // text fields stay unfilled.
        val account = AccountManager.instance.account.value ?: return
        val user = account.user ?: return

        avatar.setAvatar(account)
        user_name.text = user.name
        user_title.text = user.desc
        user_intro.text = user.intro

        // An openType other than the three listed gives null, and the guide keeps its current
        // text.
        val openTypeGuideId =
            when (user.openType) {
                "public" -> R.string.desc_account_edit_public
                "protected" -> R.string.desc_account_edit_protected
                "private" -> R.string.desc_account_edit_private
                else -> null
            }
        if (openTypeGuideId != null) {
            guide.text =
                if (openTypeGuideId == R.string.desc_account_edit_public) {
                    // Only the public text is a format string; it is filled with
                    // AppFlags.publicProfileUrl().
                    activity.getString(openTypeGuideId, AppFlags.publicProfileUrl())
                } else activity.getString(openTypeGuideId)
        }

        // The fragment is shown when uid is 99 or the profile is not public. Using replace means
        // each refresh swaps in a new fragment rather than stacking another one.
        if (user.uid == 99L || user.openType != "public") {
            supportFragmentManager.commit {
                replace(R.id.settings, AccountEditProfileFragment(RefreshCallbackAction(activity)))
            }
        }
    }

    class AccountEditProfileFragment(
        val refreshCallback: () -> Unit = {}
    ) : PreferenceFragmentCompat(), AnkoLogger {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.account_edit_profiel_preferences, rootKey)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            // Without a cached account no listeners are attached, so tapping the preferences does
            // nothing.
            val account = AccountManager.instance.account.value ?: return
            info { "show account setting for $account" }

            findPreference<Preference>("syncWeChat")?.apply {
                onPreferenceClickListener = SyncWeChatListener(this, this@AccountEditProfileFragment)
            }
            findPreference<Preference>("uploadAvatar")?.apply {
                onPreferenceClickListener = UploadAvatarListener(this@AccountEditProfileFragment)
            }
            findPreference<Preference>("editName")?.apply {
                onPreferenceClickListener = EditNameListener(this, this@AccountEditProfileFragment)
            }
            findPreference<Preference>("editPronouns")
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results not meant for ImagePicker return before the progress overlay is shown.
        if (!ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            return
        }

        progress_layout.visibility = View.VISIBLE
        val images = ImagePicker.getImages(data)
        // Only the first picked image is used; an empty result hides the overlay right away.
        if (images.isNotEmpty()) {
            val image = images.first()
            val uri = Uri.fromFile(File(image.path))
            val accountManager = AccountManager.instance
            // This callback handles the final outcome, showing a toast with the error's
            // description or refreshing the profile; in both cases it hides the overlay.
            val caller = Caller(this) {
                if (!it.ok) {
                    Toast.makeText(
                        this,
                        getString(R.string.format_error_edit_user_avatar, it.error?.desc),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    refresh()
                }
                progress_layout.visibility = View.GONE
            }
            // The uploader gets a new Caller that wraps AccountUploadCallback around the caller
            // above. The type is always passed as "jpg", whatever the picked file's extension.
            AvatarUploader.upload(
                Caller(caller.context, AccountUploadCallback(accountManager, caller)), uri, "jpg")
        } else {
            progress_layout.visibility = View.GONE
        }
    }
}
