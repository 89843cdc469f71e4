/*
 * Builds the paged follow-list loader by reusing the timeline loader factory with a request whose
 * path embeds pageType and whose user_id parameter is the user.
 */
package com.velbelix.masterclass.page.account

import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.page.timeline.TimelinePageLoader

/**
 * The users one user follows (pageType "following") or who follow them ("follower").
 */
object UserFollowListPageLoader {

    /**
     * For example, userId 7 with pageType "follower" requests /v2/user.follower.events with
     * user_id=7.
     */
    class Factory(userId: Long, pageType: String) : TimelinePageLoader.Factory(
        ApiRequest.Builder("/v2/user.$pageType.events").param("user_id", userId.toString()).build()
    )
}
