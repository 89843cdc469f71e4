/*
 * Holds the three states that card data sources post to their LiveData.
 */
package com.velbelix.masterclass.card

/**
 * Where loading a page of cards (or a screen's content) stands.
 */
object Loading {
    enum class State { LOADING, SUCCESS, FAILED }
}
