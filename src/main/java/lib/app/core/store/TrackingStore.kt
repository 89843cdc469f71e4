/*
 * Keeps a context in a lateinit shared instance that must be assigned before first use.
 */
package lib.app.core.store

import android.content.Context

class TrackingStore(val context: Context) {
    companion object {
        lateinit var instance: TrackingStore
    }
}
