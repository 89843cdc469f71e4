/*
 * Shows the welcome page as a web page loaded from its fixed URL; it has no other behavior.
 */
package com.velbelix.masterclass.page.home

import com.velbelix.masterclass.widget.webview.WebPageFragment

/**
 * The welcome page, shown in place of home when the new home is off.
 */
class WelcomeFragment : WebPageFragment() {
    override val url = "https://web.example/welcome/"
}
