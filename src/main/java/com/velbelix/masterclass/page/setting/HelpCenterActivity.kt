/*
 * Lists help articles fetched from the server. onCreate sets up the toolbar and picks a list id
 * from the login state. It shows the loading spinner and sends a filterEvents request for up to 30
 * entries, running LoadArticlesBlock on the Pool.UI dispatcher. showArticles turns each Event into
 * a single-line EventHolder row in the content layout with an EventClickBlock click handler.
 */
package com.velbelix.masterclass.page.setting

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.ui.list.EventHolder
import com.velbelix.masterclass.ui.list.EventItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick

class HelpCenterActivity : AppCompatActivity() {
    companion object {
        /**
         * Rows are appended to what is already in content, so calling this twice shows each
         * article twice. An empty list adds nothing, and an event with no article or title gets an
         * empty title.
         */
        fun showArticles(activity: HelpCenterActivity, events: List<Event>) {
            for ((index, event) in events.withIndex()) {
                val itemData = EventItem(event.article?.title ?: "", titleSingleLine = true, showDivider = false)
                val holder = EventHolder(activity.findCachedView(R.id.content) as LinearLayout, null)
                holder.bind(holder.containerView, itemData, index)
                holder.containerView.onClick(handler = EventClickBlock(event, activity))
                (activity.findCachedView(R.id.content) as LinearLayout).addView(holder.containerView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar)
        (findCachedView(R.id.toolbar) as Toolbar).setNavigationOnClickListener { onBackPressed() }
        // the help list differs for signed-in users
        val listId = if (AccountManager.instance.isLoggedIn()) {
            "m638124"
        } else {
            "m638123"
        }
        (findCachedView(R.id.loading) as ProgressBar).visibility = View.VISIBLE
        // Request parameters are all strings, so the limit of 30 is converted first.
        val builder = ApiRequest.builder("/v2/pool.article.filterEvents")
        builder.setParams(
            mapOf(
                "list_id" to listId,
                "max" to 30.toString()
            )
        )
        val request = builder.build()
        // Passing the activity lets the block act on the views once the response arrives.
        GlobalScope.launch(
            Pool.UI,
            block = LoadArticlesBlock(
                PoolContext(this),
                request,
                this
            )
        )
    }

    private var viewCache: HashMap<Int, View?>? = null
    fun findCachedView(idRes: Int): View? {
        // Same caching as FontSettingActivity: the map is made on first use, and a null lookup is
        // not treated as a hit.
        viewCache = viewCache ?: hashMapOf()
        var cachedView = viewCache!![idRes]
        if (cachedView != null) {
            return cachedView
        }
        cachedView = findViewById(idRes)
        viewCache!![idRes] = cachedView
        return cachedView
    }
}
