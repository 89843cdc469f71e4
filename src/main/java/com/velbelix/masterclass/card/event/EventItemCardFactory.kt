/*
 * Picks item cards for events: only non-hidden article events get a visible card, course content a
 * course card, and every other event HiddenCard.
 */
package com.velbelix.masterclass.card.event

import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.model.Event
import kotlin.reflect.KClass

class EventItemCardFactory : CardFactory<Event> {

    override fun cardClass(model: Event): KClass<*> = if (model.isHidden) HiddenCard::class else when(model.type) {
        "article" -> when (model.article?.contentType) {
            "course" -> CourseCarouselGrandeCard::class

            else -> ArticleCarouselGrandeCard::class
        }

        else -> HiddenCard::class
    }
}
