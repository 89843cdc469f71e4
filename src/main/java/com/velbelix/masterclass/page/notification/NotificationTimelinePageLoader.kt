/*
 * Gives the notification timeline a page loader factory: the generic timeline loader pointed at
 * the notification events endpoint.
 */
package com.velbelix.masterclass.page.notification

import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.page.timeline.TimelinePageLoader

/**
 * The signed-in user's notifications, newest first.
 */
object NotificationTimelinePageLoader {

    class Factory : TimelinePageLoader.Factory(ApiRequest.api("/v2/notification.events"))
}
