/*
 * Exposes app functions to page JavaScript as the object "bridge": storage calls pass to
 * WebViewStorageManager under the bridge's context, and navigate opens an app page. The companion
 * keeps at most one preloaded web view and hands it out once, only to the same context that made
 * it; every other caller gets a fresh one.
 */
package com.velbelix.masterclass.widget.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velbelix.masterclass.common.navigateTo

/**
 * What the app's web pages may call as `bridge.*`: the page storage (WebViewStorageManager) and
 * opening an app page by path. One web view is made ahead of time, so the first page opens fast.
 */
class WebViewBridge(private val context: Context) {

    /**
     * JavascriptInterface marks the methods a page may call; only these annotated methods are
     * visible to scripts.
     */
    @JavascriptInterface
    fun saveToStorage(key: String, value: String) = WebViewStorageManager.saveToStorage(context, key, value)

    @JavascriptInterface
    fun getStorageValue(key: String) = WebViewStorageManager.getStorageValue(context, key)

    @JavascriptInterface
    fun removeStorageKey(key: String) = WebViewStorageManager.removeStorageKey(context, key)

    @JavascriptInterface
    fun cleanStorage() = WebViewStorageManager.cleanStorage(context)

    /**
     * Page calls arrive on a background thread, so the navigation is posted to the UI thread; when
     * the bridge's context is not an Activity, nothing happens.
     */
    @JavascriptInterface
    fun navigate(path: String) {
        (context as? Activity)?.let { activity -> activity.runOnUiThread { navigateTo(activity, path) } }
    }

    companion object {
        /**
         * Held statically, so the preloaded view lives until obtain hands it out.
         */
        private var preloaded: WebView? = null

        fun preload(activity: Activity) {
            // Preloading again is a no-op while an unclaimed view is waiting.
            if (preloaded == null) preloaded = create(activity)
        }

        /**
         * The preloaded web view when there is one (it is handed out once), else a new one.
         */
        fun obtain(context: Context): WebView = preloaded?.takeIf { it.context === context }
            ?.also { preloaded = null } ?: create(context)

        @SuppressLint("SetJavaScriptEnabled")
        private fun create(context: Context) = WebView(context).apply {
            // Scripts and DOM storage must be on for the pages and their bridge calls to work.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps links inside this web view rather than passing them to a
            // browser.
            webViewClient = WebViewClient()
            // Each web view gets its own bridge bound to the same context it was made with.
            addJavascriptInterface(WebViewBridge(context), "bridge")
        }
    }
}

/**
 * A screen part showing a web page; it gets the first say on back.
 */
interface WebViewContext {
    /** True when the page went back itself. */
    fun onBackPressed(): Boolean
}
