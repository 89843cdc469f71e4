package com.velbelix.masterclass.model

/**
 * A heading over a group of events (or the group itself): type picks its card, name is its title.
 */
data class Section(
    val type: String? = null,
    val name: String? = null,
    val navigateTo: Event.NavigateTo? = null,
    val events: List<Event>? = null,
    val action: Event.EventAction? = null
)

/**
 * A block of text of a text card: its content (or title and text), alignment and text style.
 */
data class TextBlock(
    val title: String? = null,
    val subtitle: String? = null,
    val text: String? = null,
    val content: String? = null,
    val alignment: String? = null,
    val textStyle: String? = null
)

/**
 * How a card is drawn in its list: what it is attached to, its position in a run of cards, its
 * background and divider, what its meta line shows and which parts it hides.
 */
data class CardConfig(
    val metaStyle: String? = null,
    val attachStyle: String? = null,
    val positionStyle: String? = null,
    val backgroundStyle: String? = null,
    val hasDivider: Boolean? = null,
    val image: String? = null,
    val actions: String? = null,
    val autoPlay: Boolean = false
)
