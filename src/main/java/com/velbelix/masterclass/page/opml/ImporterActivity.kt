/*
 * Takes a content URI, either from the launching intent or picked by the user in the system file
 * chooser, and passes it as the string argument "uri" to a new ImportFragment in R.id.container.
 * onCreate first sends users who are not logged in or not authorized to other screens and closes.
 * A Handler set in activityHandler can block back presses while it reports that it cannot exit.
 */
package com.velbelix.masterclass.page.opml

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.page.account.UnlockActivity
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import kotlinx.android.synthetic.main.activity_importer.toolbar

class ImporterActivity : AppCompatActivity() {
    interface Handler {
        fun canExit(): Boolean
    }

    /**
     * Null means back presses are never blocked.
     */
    var activityHandler: Handler? = null

    companion object {
        /**
         * The URI goes in as intent data, so onCreate starts the import directly instead of
         * opening the chooser.
         */
        fun createIntent(context: Context, uri: Uri): Intent {
            return Intent(context, ImporterActivity::class.java).apply {
                action = Intent.ACTION_PICK
                data = uri
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_importer)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Users who are not signed in are sent to login and this screen closes; nothing below
        // runs. Signed-in users who are not authorized yet go to unlock.
        if (!AccountManager.instance.isLoggedIn()) {
            LoginActivity.start(this, "subscribe")
            finish()
            return
        }

        if (!AccountManager.instance.isAuthorized()) {
            startActivity(Intent(this, UnlockActivity::class.java))
            finish()
            return
        }

        // On recreation the fragment manager restores an already added ImportFragment, so skipping
        // the rest avoids reopening the chooser or adding a second fragment.
        if (savedInstanceState != null)
            return

        if (intent.data == null) {
            // Let the user pick the file to import; the result arrives with request code 1
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
            }
            startActivityForResult(intent, 1)
        } else {
            val uri = intent.data!!
            startImport(uri)
        }
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }

    private fun startImport(uri: Uri) {
        trackPage("/import/opml/")
        supportFragmentManager.beginTransaction().apply {
            val importFragment = ImportFragment()
            importFragment.arguments = Bundle().apply {
                putString("uri", uri.toString())
            }
            add(R.id.container, importFragment, null)
            commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            // Any result without a URI, such as a cancelled chooser, closes the screen; resultCode
            // is not checked. If the content root view is missing, no import starts and the screen
            // stays open.
            val root = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
            if (data?.data != null) {
                root?.post { startImport(data.data!!) }
            } else {
                finish()
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        activityHandler?.let {
            val canExit = it.canExit()
            // Returning here consumes the press and leaves the activity open.
            if (canExit.not()) {
                return
            }
        }
        super.onBackPressed()
    }
}
