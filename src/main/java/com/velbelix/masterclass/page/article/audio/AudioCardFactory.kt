/*
 * Chooses the card class for each item of an audio article from its type string: header, intro,
 * note and footer each get their own card, and any other type, including null, gets UnknownCard.
 */
package com.velbelix.masterclass.page.article.audio

import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.card.event.NoteVentiCard
import com.velbelix.masterclass.card.event.UnknownCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.article.raml.ArticleFooterCard
import kotlin.reflect.KClass

class AudioCardFactory : CardFactory<Event> {
    override fun cardClass(model: Event): KClass<*> = when (model.type) {
        "header" -> AudioHeaderCard::class
        "intro" -> AudioIntroCard::class
        "note" -> NoteVentiCard::class
        "footer" -> ArticleFooterCard::class
        else -> UnknownCard::class
    }
}
