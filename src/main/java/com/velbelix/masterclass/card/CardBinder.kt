/*
 * Lets one binding step be attached to many card classes through addBinders.
 */
package com.velbelix.masterclass.card

import android.view.View

/**
 * A piece of binding shared by several cards; a card runs its binders on every bind.
 */
interface CardBinder<T> {
    fun bind(view: View, model: T, position: Int)
}
