/*
 * Reads the current user once, when the screen is created, and builds both the shown code and the
 * share text from it. The share button sends that text through the system chooser.
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import org.jetbrains.anko.intentFor

/**
 * Inviting friends: the signed-in user's invitation code (their uid, which a friend enters at the
 * "add inviter" step) and a share of the invitation.
 */
class InvitationsActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(context.intentFor<InvitationsActivity>())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitations)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val user = AccountManager.instance.currentUser()
        val code = findViewById<TextView>(R.id.code)
        // When signed out the code view is hidden, though its text is still formatted, with 0 as
        // the uid.
        code.isVisible = user != null
        code.text = getString(R.string.format_invitation_code, user?.uid ?: 0L)
        // With a user, the shared text carries the profile URL and the uid; without one, a fixed
        // description is shared instead.
        val text = if (user != null) getString(R.string.format_invitation_share, user.userProfileUrl, user.uid)
        else getString(R.string.desc_invitation_share)
        findViewById<TextView>(R.id.action_share).setOnClickListener {
            // A plain-text ACTION_SEND lets any app that accepts text receive the invitation; the
            // chooser is titled with the invite action label.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, getString(R.string.action_invite)))
        }
        trackPage("/account/invitations/")
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }
}
