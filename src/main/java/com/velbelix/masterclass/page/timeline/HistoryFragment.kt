package com.velbelix.masterclass.page.timeline

/**
 * The signed-in user's reading history, newest first (its arguments name /v2/user.history.events).
 */
class HistoryFragment : WebFragment()
