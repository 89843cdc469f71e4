package com.velbelix.masterclass.navigation.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velbelix.masterclass.page.opml.ImporterActivity

/**
 * Turns an app link (https://web.example/<page path>, or the bare page path) into the screen that
 * shows that page; null when no screen of the app shows it.
 */
class DeepLinkIntentFactory(private val uri: String?) {

    fun createIntent(context: Context): Intent? {
        val path = uri?.let { Uri.parse(it).path } ?: return null
        return when (path.trimEnd('/') + "/") {
            "/import/opml/" -> Intent(context, ImporterActivity::class.java)
            else -> null
        }
    }
}
