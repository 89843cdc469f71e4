package lib.app.core.account

import com.velbelix.masterclass.model.Category

/**
 * Per-user reading state kept beside the account: whether unread items are checked, and the
 * chosen category.
 */
data class UserState(val checkUnread: Boolean, val category: Category?)
