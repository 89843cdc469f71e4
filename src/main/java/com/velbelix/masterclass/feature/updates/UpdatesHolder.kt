/*
 * Holds the install's first and current version codes and a list of pending update notes, in one
 * shared instance.
 */
package com.velbelix.masterclass.feature.updates

import android.content.Context
import org.jetbrains.anko.AnkoLogger

/**
 * The versions this install started at and runs now, and the update notes waiting to be shown.
 */
class UpdatesHolder(val context: Context) : AnkoLogger {

    /**
     * Zero until set; isFirstLaunch in AppFlags compares it with currentVc.
     */
    var firstLaunchVc = 0L

    var currentVc = 0L

    val updates = mutableListOf<String>()

    companion object {
        // Must be assigned before any read, or Kotlin throws UninitializedPropertyAccessException.
        lateinit var instance: UpdatesHolder
    }
}
