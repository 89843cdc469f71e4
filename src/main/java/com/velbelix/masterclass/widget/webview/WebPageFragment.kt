/*
 * Shows the subclass's url in a web view taken from WebViewBridge. Back presses go to the page's
 * own history first and return to the screen only when there is none.
 */
package com.velbelix.masterclass.widget.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * Shows one of the app's web pages through the bridge's web view.
 */
abstract class WebPageFragment : Fragment(), WebViewContext {

    abstract val url: String

    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebViewBridge.obtain(requireActivity()).also {
            webView = it
            it.loadUrl(url)
        }

    override fun onDestroyView() {
        // The reference is dropped with the view, so the fragment does not keep the web view alive
        // after it is destroyed.
        webView = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        val view = webView ?: return false
        // With no history, false lets the screen handle back itself.
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }
}
