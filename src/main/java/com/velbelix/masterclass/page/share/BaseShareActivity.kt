/*
 * Base for the share screens. onCreate sets the share layout, reads the ShareTarget from the
 * intent and tracks a share event with the subclass's network name and the target's type, empty
 * when null. It then lets the subclass process the target and finishes at once when that returns
 * true.
 */
package com.velbelix.masterclass.page.share

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velbelix.masterclass.R
import com.velbelix.masterclass.action.ShareTarget
import com.velbelix.masterclass.analytics.EventTracker
import org.jetbrains.anko.AnkoLogger

/**
 * A see-through screen, with an empty view, that shares the [ShareTarget] of its intent to one
 * network. It closes at once when [processShareTarget] returns true; otherwise the share closes it
 * when done.
 */
abstract class BaseShareActivity : AppCompatActivity(), AnkoLogger {

    /**
     * True while the activity is neither finishing nor destroyed; share work that completes later
     * can check it before touching the screen.
     */
    val isActive: Boolean
        get() = !isFinishing && !isDestroyed

    abstract fun processShareTarget(shareTarget: ShareTarget): Boolean

    abstract fun network(): String

    /**
     * Whether a file made for the share may be saved: below Android 10 that needs the storage
     * permission.
     */
    fun isShareAllowed(): Boolean = isActive && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        val shareTarget = ShareTarget.from(intent)
        // Tracked before processing, so every opened share is counted whatever its outcome.
        EventTracker.instance.track("share", mapOf("network" to network(), "type" to (shareTarget.type ?: "")))
        if (processShareTarget(shareTarget)) finish()
    }
}
