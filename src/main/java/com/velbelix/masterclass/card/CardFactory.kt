/*
 * Lets a CardAdapter map models to card classes and build cards through Kotlin reflection.
 */
package com.velbelix.masterclass.card

import android.view.ViewGroup
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * Picks the card class for a model, and makes a card of that class.
 */
interface CardFactory<T> {
    fun cardClass(model: T): KClass<*>

    /**
     * Calls the card's primary constructor with the parent and the holder; its other parameters
     * keep their defaults.
     */
    fun <C : Card<T>> card(klass: KClass<C>, parent: ViewGroup, holder: CardHolder<T>?): C {
        val constructor = klass.primaryConstructor!!
        val parameters = constructor.parameters
        // Parameters are matched by position, so the first must accept the ViewGroup and the
        // second the holder, or callBy throws.
        return constructor.callBy(mapOf(parameters[0] to parent, parameters[1] to holder))
    }
}
