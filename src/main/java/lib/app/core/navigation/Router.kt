/*
 * Holds the Router's context and one mutable current path in a lateinit shared instance.
 */
package lib.app.core.navigation

import android.content.Context

/**
 * Keeps the page path the app is on: the root page the launcher shows, or the last page opened
 * by path.
 */
class Router(val context: Context) {

    /**
     * Null until a path is set.
     */
    var currentPath: String? = null

    companion object {
        lateinit var instance: Router
    }
}
