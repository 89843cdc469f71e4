/*
 * The views follow the AccountManager account LiveData for as long as the activity lives. A
 * refresh is requested each time the screen is created, so it first shows whatever value the
 * LiveData holds and then any newer one.
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.util.setAvatar
import org.jetbrains.anko.intentFor

/**
 * The signed-in account: avatar, name and membership, with the ways to edit the profile, bind
 * WeChat or a phone, and invite friends. Without an account it opens sign-in instead.
 */
class AccountActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(context.intentFor<AccountActivity>())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When signed out, sign-in opens and this screen finishes before inflating its layout, so
        // nothing below runs.
        if (!AccountManager.instance.isLoggedIn()) {
            LoginActivity.start(this, "other")
            finish()
            return
        }
        setContentView(R.layout.activity_account)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.edit_profile).setOnClickListener {
            startActivity(Intent(this, AccountEditProfileActivity::class.java))
        }
        findViewById<TextView>(R.id.action_bind).setOnClickListener { LoginActivity.start(this, "other") }
        findViewById<TextView>(R.id.action_invite).setOnClickListener { InvitationsActivity.start(this) }
        // Runs with the current value and again on each change while the screen is started. A null
        // account, or one without a user, leaves the views as they were.
        AccountManager.instance.account.observe(this) { account ->
            val user = account?.user ?: return@observe
            findViewById<ImageView>(R.id.avatar).setAvatar(account)
            findViewById<TextView>(R.id.name).text = user.name
            // The member tag comes from AppFlags, not from the account passed in.
            findViewById<TextView>(R.id.status).setText(if (AppFlags.isMember()) R.string.tag_member else R.string.tag_not_member)
        }
        // Requested after the observer is attached, so any account it posts reaches the views.
        AccountManager.instance.refresh()
        trackPage("/account/")
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }
}
