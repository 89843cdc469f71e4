/*
 * Keeps string pairs in one private SharedPreferences file named by WEBVIEW_CACHE_KEY, so every
 * method works on the same store. Edits use apply(), so they are written to disk in the
 * background, and a true result only means the edit was queued.
 */
package com.velbelix.masterclass.widget.webview

import android.content.Context

object WebViewStorageManager {
    private const val WEBVIEW_CACHE_KEY: String = "WEBVIEW_CACHE_KEY"

    fun saveToStorage(context: Context, key: String, value: String): Boolean {
        // An empty key or value returns false and stores nothing, so an empty string can never be
        // saved here.
        if (key.isEmpty() || value.isEmpty()) return false

        val shared = context.getSharedPreferences(WEBVIEW_CACHE_KEY, Context.MODE_PRIVATE)
        shared.edit().putString(key, value).apply()
        return true
    }

    fun getStorageValue(context: Context, key: String): String? {
        val shared = context.getSharedPreferences(WEBVIEW_CACHE_KEY, Context.MODE_PRIVATE)
        return shared.getString(key, null)
    }

    fun cleanStorage(context: Context): Boolean {
        val shared = context.getSharedPreferences(WEBVIEW_CACHE_KEY, Context.MODE_PRIVATE)
        shared.edit().clear().apply()
        return true
    }

    fun removeStorageKey(context: Context, key: String): Boolean {
        if (key.isEmpty()) return false
        val shared = context.getSharedPreferences(WEBVIEW_CACHE_KEY, Context.MODE_PRIVATE)
        shared.edit().remove(key).apply()

        return true
    }


}
