/*
 * Looks up the event at a list position; the answer may be null.
 */
package com.velbelix.masterclass.card.event

import com.velbelix.masterclass.model.Event

interface EventQuery {
    fun getCurrentEvent(position: Int): Event?
}
