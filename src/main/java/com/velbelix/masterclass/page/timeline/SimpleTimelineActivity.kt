/*
 * Hosts a single content fragment chosen from the launching intent: a WebFragment for the given
 * url, or a HistoryFragment when the "type" extra is 1. If the intent sets "login" and no account
 * is logged in, the activity finishes before any layout or fragment is created. Leaving through
 * finish() or back press plays the exit animation once, and each resume is tracked.
 */
package com.velbelix.masterclass.page.timeline

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.util.animateExit
import kotlinx.android.synthetic.main.activity_simple_timeline.*
import org.jetbrains.anko.AnkoLogger
import com.velbelix.masterclass.tracking.trackResume

class SimpleTimelineActivity : AppCompatActivity(), AnkoLogger {
  /**
   * Read lazily from the "type" extra, defaulting to 0; any value other than 1 selects the web
   * page.
   */
  private val pageType by lazy { intent.getIntExtra("type", 0) }

  override fun finish() {
    super.finish()
    animateExit()
  }

  override fun onBackPressed() {
    // Calls super.finish() directly because the overridden finish() also calls animateExit,
    // which would otherwise run twice.
    super.finish()
    animateExit()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    intent?.also { intent: Intent ->
      // 需要登录，而且账户未登录
      if (intent.getBooleanExtra("login", false) && !AccountManager.instance.isLoggedIn()) {
        // The return skips setContentView and fragment setup, so nothing below runs for a
        // logged-out user.
        finish()
        return
      }
    }

    setContentView(R.layout.activity_simple_timeline)
    toolbar.also {
      setSupportActionBar(it)
      it.setNavigationOnClickListener { onBackPressed() }
    }

    val contentFragment = if (pageType != 1) {
      // A missing url becomes an empty string, while screen and title are passed on as possibly
      // null.
      val url = intent.getStringExtra("url") ?: ""
      val screen = intent.getStringExtra("screen")
      val title = intent.getStringExtra("title")
      WebFragment().also {
        it.arguments = WebFragment.createArguments(url, screen, title, null)
      }
    } else {
      HistoryFragment().also {
        it.arguments = WebFragment.createArguments(
          "/v2/user.history.events",
          when {
            // The history path is scoped to the publication when one is set, e.g. id 7 gives
            // "/publications/7/me/history/".
            AppInfo.publicationId() != null -> "/publications/${AppInfo.publicationId()}/me/history/"
            else -> "/me/history/"
          },
          getString(R.string.screen_me_history),
          "暂无历史记录"
        )
      }
    }

    // commitNow attaches the fragment synchronously, so it is in the container before onCreate
    // returns.
    supportFragmentManager.beginTransaction()
      .replace(R.id.container, contentFragment)
      .commitNow()
  }

  override fun onResume() {
    super.onResume()
    trackResume()
  }
}
