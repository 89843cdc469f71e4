/*
 * Requests one runtime permission under the fixed REQUEST_CODE, and turns the activity's
 * permission callback into a verdict. handleResult only recognizes answers to requests sent
 * through request, so both must go through this helper; the shared instance serves every screen.
 */
package com.velbelix.masterclass.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Asks for one permission with its own request code, and reads the answer back.
 */
class PermissionHelper {

    fun request(activity: Activity, permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
    }

    /**
     * Null when the result is not for this helper; else whether every permission was granted.
     */
    fun handleResult(requestCode: Int, grantResults: IntArray): Boolean? {
        if (requestCode != REQUEST_CODE) return null
        // An empty grantResults, which the platform delivers when the request is interrupted,
        // counts as denied rather than granted.
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    companion object {
        const val REQUEST_CODE = 0x5051

        val instance = PermissionHelper()
    }
}
