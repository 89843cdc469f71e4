/*
 * Logs each event with its properties and the product, channel and device id through AnkoLogger;
 * track itself sends nothing anywhere. deviceId stays empty until it is set.
 */
package com.velbelix.masterclass.analytics

import android.content.Context
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Records what users do, tagged with the product, the install channel and the device id.
 */
class EventTracker(val context: Context, val product: String, val channel: String) : AnkoLogger {

    var deviceId = ""

    fun track(name: String, properties: Map<String, String>? = null) {
        info { "track $name ${properties ?: emptyMap()} product=$product channel=$channel device=$deviceId" }
    }

    companion object {
        lateinit var instance: EventTracker
    }
}
