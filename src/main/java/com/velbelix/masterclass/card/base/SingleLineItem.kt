package com.velbelix.masterclass.card.base

/**
 * One line of a detail list: a headline with a picture, or a key with its value (highlighted, and
 * with an arrow when the line can be tapped).
 */
data class SingleLineItem(
    val headline: String? = null,
    val imageRes: Int? = null,
    val key: String? = null,
    val value: String? = null,
    val highlight: Boolean = false,
    val clickable: Boolean = false,
    val icon: Int? = null
)
