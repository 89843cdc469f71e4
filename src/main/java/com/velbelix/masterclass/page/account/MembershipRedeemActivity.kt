/*
 * Collects a redeem code and hands it back to the calling activity as a result, closing at once if
 * no account is logged in. Half a second after each resume, it checks the clipboard and, if the
 * text there passes the same 16-character check, offers a snackbar that pastes it into the input.
 * The main button runs that check on the typed text and, if it passes, returns RESULT_OK with the
 * code under the "redeem" extra.
 */
package com.velbelix.masterclass.page.account

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.applyStyle
import com.velbelix.masterclass.util.firstText
import com.velbelix.masterclass.util.setupAppBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_membership_redeem.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.tracking.trackPage

class MembershipRedeemActivity : AppCompatActivity(), AnkoLogger {

	companion object {
		// Offers to paste a valid redeem code found on the clipboard.
		fun showPasteHint(activity: MembershipRedeemActivity) {
			// The hint runs from a delayed post, so the activity may already be finishing when it
			// fires.
			if (!activity.isFinishing) {
				val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				val redeem = clipboard.primaryClip?.firstText()?.toString()
				if (activity.isValidRedeem(redeem)) {
					val snackbar = Snackbar.make(
						(activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!,
						activity.getString(R.string.hint_paste_redeem_code),
						Snackbar.LENGTH_LONG
					)
					val button = activity.findViewById<ExtendedFloatingActionButton>(R.id.action_main)
					// Anchoring keeps the snackbar above the main button rather than covering it.
					snackbar.setAnchorView(button)
					snackbar.applyStyle(activity)
					snackbar.setAction(activity.getString(R.string.action_paste)) {
						// Pasting only fills the field; the user must still press the main button
						// to submit.
						activity.redeem_input.setText(redeem)
					}
					snackbar.show()
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ThemeColors.instance.applyTo(this)
		setContentView(R.layout.activity_membership_redeem)
		setupAppBar(this, app_bar, getString(R.string.hint_input_redeem_code), getString(R.string.desc_redeem_code), true)

		// A logged-out user leaves without a result being set.
		if (!AccountManager.instance.isLoggedIn()) {
			finish()
			return
		}

		action_main.onClick {
			val redeem = redeem_input.text?.toString()
			// Text that fails the check is ignored, and the activity stays open.
			if (isValidRedeem(redeem)) {
				setResult(RESULT_OK, Intent().putExtra("redeem", redeem))
				finish()
			}
		}
		trackPage("/checkout/redeem/", true)
	}

	override fun onResume() {
		super.onResume()
		trackResume()
		// This runs on every resume, so coming back from another app offers the clipboard code
		// again.
		redeem_input.postDelayed({ showPasteHint(this) }, 500L)
	}

	// A redeem code is exactly 16 letters or digits.
	private fun isValidRedeem(s: String?): Boolean =
		s != null && s.length == 16 && s.none { !it.isLetterOrDigit() }
}
