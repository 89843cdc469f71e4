// Stand-in for Anko's logging (org.jetbrains.anko, not served by any registry): the members the
// app calls, written on android.util.Log.
package org.jetbrains.anko

import android.util.Log

/**
 * Anko also has verbose, warn and wtf; only debug, info and error exist here.
 */
interface AnkoLogger {
    val loggerTag: String
        get() = getTag(javaClass)
}

fun AnkoLogger(tag: String): AnkoLogger = object : AnkoLogger {
    override val loggerTag = tag
}

fun getTag(clazz: Class<*>): String {
    val tag = clazz.simpleName
    return if (tag.length <= 23) tag else tag.substring(0, 23)
}

fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) {
    if (Log.isLoggable(loggerTag, Log.DEBUG)) {
        if (thr != null) Log.d(loggerTag, message?.toString() ?: "null", thr)
        else Log.d(loggerTag, message?.toString() ?: "null")
    }
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    if (Log.isLoggable(loggerTag, Log.INFO)) {
        if (thr != null) Log.i(loggerTag, message?.toString() ?: "null", thr)
        else Log.i(loggerTag, message?.toString() ?: "null")
    }
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    if (Log.isLoggable(loggerTag, Log.ERROR)) {
        if (thr != null) Log.e(loggerTag, message?.toString() ?: "null", thr)
        else Log.e(loggerTag, message?.toString() ?: "null")
    }
}

inline fun AnkoLogger.debug(message: () -> Any?) {
    if (Log.isLoggable(loggerTag, Log.DEBUG)) Log.d(loggerTag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.info(message: () -> Any?) {
    if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.error(message: () -> Any?) {
    if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, message()?.toString() ?: "null")
}
