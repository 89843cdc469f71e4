/*
 * Picks the card class for each event on a topic page. Events that are not of type "topic" get
 * whatever EventCardFactory picks, and topic events are chosen by style.
 */
package com.velbelix.masterclass.page.topic.card

import com.velbelix.masterclass.card.event.EventCardFactory
import com.velbelix.masterclass.model.Event
import kotlin.reflect.KClass

/**
 * A topic's own cards by their style; its posts and their header as on any events page.
 */
class TopicCardFactory : EventCardFactory() {

    /**
     * Any other style, null included, falls back to TopicChoiceCard.
     */
    override fun cardClass(event: Event): KClass<*> = if (event.type != "topic") super.cardClass(event) else when (event.style) {
        "cover" -> TopicCoverCard::class

        "info" -> TopicInfoCard::class

        "vote" -> TopicVoteCard::class

        else -> TopicChoiceCard::class
    }
}
