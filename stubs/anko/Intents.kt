// Stand-in for Anko's intent and toast helpers (org.jetbrains.anko, not served by any registry).
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Takes no extras, unlike Anko's intentFor with its key-value pairs.
 */
inline fun <reified T : Any> Context.intentFor(): Intent = Intent(this, T::class.java)

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
