/*
 * Remembers a page path per activity and reports it when that activity comes back. Setting the
 * router's current path and sending the page event always happen together.
 */
package com.velbelix.masterclass.tracking

import android.app.Activity
import com.velbelix.masterclass.analytics.EventTracker
import lib.app.core.navigation.Router
import java.util.WeakHashMap

/**
 * Weak keys, so the entry of a destroyed activity can be collected.
 */
private val pagePaths = WeakHashMap<Activity, String>()

/**
 * Names the page this screen shows. It is tracked at once when trackNow, and again each time the
 * screen comes back through [trackResume].
 */
fun Activity.trackPage(path: String, trackNow: Boolean = false) {
    pagePaths[this] = path
    if (trackNow) trackResume()
}

fun Activity.trackResume() {
    // An activity never given a path reports nothing.
    val path = pagePaths[this] ?: return
    Router.instance.currentPath = path
    EventTracker.instance.track("page", mapOf("path" to path))
}
