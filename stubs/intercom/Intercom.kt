// Stand-in for the Intercom Android SDK (io.intercom.android.sdk, not served by any registry):
// it keeps the state the app sets and reports no unread conversations; no messenger is shown.
package io.intercom.android.sdk

import android.app.Application

interface UnreadConversationCountListener {
    fun onCountUpdate(unreadCount: Int)
}

class Intercom private constructor() {
    enum class Visibility { VISIBLE, GONE }

    var visibility = Visibility.VISIBLE
        private set
    var userId: String? = null
        private set
    private val listeners = mutableListOf<UnreadConversationCountListener>()

    fun setInAppMessageVisibility(visibility: Visibility) {
        this.visibility = visibility
    }

    fun addUnreadConversationCountListener(listener: UnreadConversationCountListener) {
        listeners.add(listener)
        listener.onCountUpdate(0)
    }

    fun registerIdentifiedUser(userId: String) {
        this.userId = userId
    }

    companion object {
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            // Ignores all three arguments and contacts no server. Each call makes a fresh client,
            // which drops the listeners and user id set before.
            client = Intercom()
        }

        @JvmStatic
        fun client(): Intercom = client ?: throw IllegalStateException("Intercom is not initialized")
    }
}
