/*
 * Shows a paged list for one user, reading the user id, toolbar title and page type from the
 * extras that createIntent writes. The id and page type key a UserFollowListPageLoader.Factory,
 * whose LiveData pages reach an EventsPageAdapter through a PageObserver given this activity. Both
 * ways of closing hide the keyboard.
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.paging.toLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.card.event.EventsPageDecoration
import com.velbelix.masterclass.util.ViewUtils
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor

class UserFollowListActivity : AppCompatActivity(), AnkoLogger {
  companion object {
    fun createIntent(context: Context, userId: Long, userName: String?, pageType: String): Intent {
      return context.intentFor<UserFollowListActivity>().apply {
        putExtra("user_id", userId)
        putExtra("user_name", userName)
        putExtra("page_type", pageType)
      }
    }
  }

  /**
   * A missing user_id extra yields 0, which then keys both the loader and the tracked path.
   */
  private val userId: Long by lazy { intent.getLongExtra("user_id", 0L) }
  private val userName: String? by lazy { intent.getStringExtra("user_name") }
  /**
   * Without a page_type extra the page type is "following", which is used in both the tracked path
   * and the loader.
   */
  private val pageType: String by lazy { intent.getStringExtra("page_type") ?: "following" }

  lateinit var recyclerViewAdapter: EventsPageAdapter
  lateinit var dataLoader: UserFollowListPageLoader.Factory

  override fun finish() {
    super.finish()
    ViewUtils.hideKeyboard(window.decorView)
  }

  override fun onBackPressed() {
    // super.finish() skips this class's finish override, so the keyboard is hidden here as well,
    // and back always closes the activity instead of running the default back handling.
    super.finish()
    ViewUtils.hideKeyboard(window.decorView)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_user_follow)
    // The signed-in user's own id is tracked as "me". With page type "following", viewing your own
    // id gives /profiles/me/following/, and viewing user 7 gives /profiles/7/following/.
    val profileId: Any = if (userId == AccountManager.instance.getUserId()) {
      "me"
    } else {
      userId
    }
    trackPage("/profiles/${profileId}/${pageType}/")
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(BackListener(this))
    findViewById<Toolbar>(R.id.toolbar).title = userName
    dataLoader = UserFollowListPageLoader.Factory(userId, pageType)
    recyclerViewAdapter = EventsPageAdapter.create(null)

    findViewById<RecyclerView>(R.id.recycler_view).apply {
      setHasFixedSize(true)
      adapter = recyclerViewAdapter
      itemAnimator = null
      addItemDecoration(EventsPageDecoration(context))
    }
    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(
      RefreshListener(
        this
      )
    )
    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true

    // Pages hold 20 items, and the observer is tied to this activity's lifecycle.
    dataLoader.toLiveData(20).observe(this, PageObserver(this))
  }

  override fun onResume() {
    super.onResume()
    trackResume()
  }

  override fun onDestroy() {
    super.onDestroy()
    // The account is loaded again on every destroy, including configuration changes.
    AccountManager.instance.refresh()
  }
}
