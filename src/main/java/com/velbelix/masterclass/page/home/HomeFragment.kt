/*
 * Shows the home page as a web page loaded from its fixed URL.
 */
package com.velbelix.masterclass.page.home

import com.velbelix.masterclass.widget.webview.WebPageFragment

/**
 * The home page.
 */
class HomeFragment : WebPageFragment() {
    override val url = "https://web.example/"
}
