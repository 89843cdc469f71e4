/*
 * Declares the channel through which cards talk to the page showing them.
 */
package com.velbelix.masterclass.card

/**
 * The page a card sits on: cards tell it what happened (onEvent) and ask it for the page's state
 * (queryEvent), each by name.
 */
interface CardEventListener<T> {
    fun onEvent(event: String, model: T)

    fun queryEvent(event: String): T?
}

/**
 * Cards, adapters and factories all refer to this same interface by this shorter name.
 */
typealias CardHolder<T> = CardEventListener<T>

/**
 * The query in a typed form, for pages whose answers are of several kinds.
 */
inline fun <reified R> CardEventListener<*>.queryEvent(event: String): R? = queryEvent(event) as? R
