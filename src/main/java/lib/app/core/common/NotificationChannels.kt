/*
 * Creates notification channels, with or without a group, on Android O and later, through
 * NotificationManager.
 */
package lib.app.core.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

object NotificationChannels {

    /**
     * Callers must check for API 26 themselves, since NotificationChannel does not exist below it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannelInGroup(context: Context, id: String, name: String, importance: Int, desc: String, groupId: String) {
        create(context, NotificationChannel(id, name, importance).apply {
            description = desc
            // The channel joins the group with this id.
            group = groupId
        })
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context, id: String, name: String, importance: Int, desc: String) {
        create(context, NotificationChannel(id, name, importance).apply { description = desc })
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun create(context: Context, channel: NotificationChannel) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }
}
