/*
 * Hosts an article screen whose article id and optional list, note, tracking and section values
 * travel as intent extras. `createIntent` writes those extras, and `onCreate` reads the id and
 * list and note values back. `onCreate` then builds a view model keyed by the id and observes its
 * state. It posts a loading state and launches the fetchEvent request on the `Pool.UI` dispatcher.
 * If a note id was passed, it also opens the note page through a deep link. Back presses pass
 * through the video player, then the container fragment, then the default handling.
 */
package com.velbelix.masterclass.page.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import cn.jzvd.Jzvd
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.card.Loading
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.goHome
import com.velbelix.masterclass.util.shouldGoHome
import com.velbelix.masterclass.util.toIdString
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import com.velbelix.masterclass.util.UserBindingUtils

class ArticleActivity : AppCompatActivity(), AnkoLogger {

    companion object {

        fun start(context: Context,
                  id: Long,
                  listId: String? = null,
                  noteId: Long? = null,
                  noteType: Int? = null,
                  utm_content: String? = null,
                  sectionKey: String? = null
        ) {
            // Same as `createIntent` followed by `startActivity`, so both entry points produce
            // identical extras.
            context.startActivity(
                    createIntent(context, id, listId, noteId, noteType, utm_content, sectionKey))
        }

        fun createIntent(
                context: Context,
                id: Long,
                listId: String? = null,
                noteId: Long? = null,
                noteType: Int? = null,
                utm_content: String? = null,
                sectionKey: String? = null
        ): Intent {
            // Only non-null optionals are written, so a reader must test `containsKey` to tell a
            // missing value from a default; `onCreate` does this for noteId and noteType.
            return context.intentFor<ArticleActivity>().also {
                it.putExtra("id", id)
                if (listId != null) {
                    it.putExtra("listId", listId)
                }
                if (noteId != null) {
                    it.putExtra("noteId", noteId)
                }
                if (noteType != null) {
                    it.putExtra("noteType", noteType)
                }
                if (utm_content != null) {
                    it.putExtra("utm_content", utm_content)
                }
                if (sectionKey != null) {
                    it.putExtra("sectionKey", sectionKey)
                }
            }
        }
    }

    private lateinit var viewModel: ArticleViewModel

    override fun onBackPressed() {
        // A true result from the video player means it handled the press, and nothing else runs.
        if (!Jzvd.backPress()) {
            val detailFragment = supportFragmentManager.findFragmentById(R.id.container)
            // The fragment in the container gets the next chance; the default back behaviour is
            // skipped only when it implements `BackPressHandler` and returns true.
            val back = if (detailFragment != null && detailFragment is BackPressHandler) {
                detailFragment.onBackPressed()
            } else false
            if (!back) {
                super.onBackPressed()
                // Runs after the default handling, so a flagged intent still lands on the home
                // screen after this screen closes.
                if (intent.shouldGoHome()) {
                    goHome(this)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeColors.instance.applyTo(this)
        setContentView(R.layout.activity_article)

        // Set up the toolbar.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener{
            finish()
        }

        findViewById<Toolbar>(R.id.toolbar).setTitle("")
        // A missing id or extras bundle yields 0.
        val id = intent?.extras?.getLong("id") ?: 0L

        findViewById<LinearLayout>(R.id.jumbotron).visibility = View.GONE

        // The factory hands the id to the view model, and `ViewModelProvider` returns the same
        // instance for this activity while it is retained.
        viewModel = ViewModelProvider(this, ArticleViewModel.Factory(id)).get(ArticleViewModel::class.java)

        viewModel.state.observe(this, ArticleObserver(this, id))

        // Fetch the article's event
        val listId = intent?.extras?.getString("listId")
        // Loading is posted before the request is built and launched, so the observer can show the
        // loading state first.
        viewModel.state.postValue(Loading.State.LOADING)
        val builder = ApiRequest.builder("/v2/pool.article.fetchEvent")
        // An absent listId is sent as an empty string, and the user id is formatted with
        // `toIdString`.
        builder.setParams(mapOf(
                "doc_id" to viewModel.docId.toString(),
                "list_id" to (listId ?: ""),
                "template" to "raml",
                "user_id" to toIdString(AccountManager.instance.getUserId())
        ))
        val request = builder.build()
        val poolContext = PoolContext(this)
        GlobalScope.launch(Pool.UI) {
            viewModel.loadEvent(poolContext, request, this@ArticleActivity)
        }

        // 打开笔记
        val noteId = intent?.extras?.takeIf { it.containsKey("noteId") }?.let { it.getLong("noteId")}
        noteId?.let {
            info { "open note $noteId" }
            val noteType = intent?.extras?.takeIf { it.containsKey("noteType") }
                    ?.let { it.getInt("noteType")}
            // With noteId 42 and no noteType, this opens path "notes/42" with noteType "3" and
            // articleShowType "3", both passed as strings.
            startActivity(DeepLinkIntentFactory.pathIntent(this, "notes/$noteId", mapOf("noteType" to "${noteType ?: 3}", "articleShowType" to "3")))
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops every video when the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes user binding on every resume, including the first one after `onCreate`.
        UserBindingUtils.refresh(this)
    }
}
