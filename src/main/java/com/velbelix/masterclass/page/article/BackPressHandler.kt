/*
 * Lets an activity offer back presses to its page first; false means the activity handles back
 * itself.
 */
package com.velbelix.masterclass.page.article

/**
 * A page that can take the back press itself: true when it did.
 */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
