/*
 * Shows a web page in a WebView with a button to add it as an article. The add button shows the
 * loading view and runs a WebActivityAsyncApiBlock, given this activity, on the UI dispatcher.
 * onRequestFinished and onAddArticleFailed are the public hooks that hide the loading view and
 * show the failure toast.
 */
package com.velbelix.masterclass.page.web

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A web page (extra "url") that the user can add as an article; the added article opens.
 */
class WebActivity : AppCompatActivity() {

    /**
     * Read from the intent on each access. A missing extra gives an empty string, which the
     * toolbar, the WebView and the add request then all use.
     */
    private val url: String
        get() = intent.getStringExtra("url") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<Toolbar>(R.id.toolbar).apply {
            subtitle = url
            setNavigationOnClickListener { finish() }
        }
        findViewById<WebView>(R.id.web_view).loadUrl(url)
        findViewById<View>(R.id.action_add).setOnClickListener { addArticle() }
    }

    private fun addArticle() {
        findViewById<View>(R.id.loading).visibility = View.VISIBLE
        val request = ApiRequest.builder("/v2/pool.article.add").param("url", url).build()
        val block = WebActivityAsyncApiBlock(PoolContext(this), request, this)
        // Launched in GlobalScope, which is not tied to the activity's lifecycle, so the request
        // goes on after the activity finishes.
        GlobalScope.launch(Pool.UI) { block.perform() }
    }

    fun onRequestFinished() {
        findViewById<View>(R.id.loading).visibility = View.GONE
    }

    fun onAddArticleFailed() {
        Toast.makeText(this, R.string.hint_add_article_failed, Toast.LENGTH_SHORT).show()
    }
}
