/*
 * Chooses the card class for each article list item. Article elements are matched by numeric type
 * code and events by type string. Any other item gets the unknown article card. Only a class is
 * returned, not a card instance.
 */
package com.velbelix.masterclass.page.article.raml

import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.card.event.ArticleGrandeCard
import com.velbelix.masterclass.card.event.EndingEventCard
import com.velbelix.masterclass.card.event.ListSubscribeGridCard
import com.velbelix.masterclass.card.event.NoteVentiCard
import com.velbelix.masterclass.card.event.SubHeaderTextCard
import com.velbelix.masterclass.card.event.UnknownCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.raml.model.HElement

import org.jetbrains.anko.AnkoLogger

import kotlin.reflect.KClass

class ArticleCardFactory : CardFactory<Renderable>, AnkoLogger {

  // Maps the element's numeric type code to its card
  private fun handleHElement(element: HElement) = when (element.type) {
    // Codes not listed here, such as 5 or 12, fall through to ArticleUnknownCard.
    0 -> ArticleTextCard::class
    1 -> ArticleImageCard::class
    2 -> ArticleVideoCard::class
    3 -> ArticleAudioCard::class
    4 -> ArticleTableCard::class
    10 -> ArticleBreakCard::class
    11 -> ArticleSeparatorCard::class
    13 -> ArticleDynamicCard::class
    else -> ArticleUnknownCard::class
  }


  /**
   * Type strings must match exactly, so "Cover" falls to UnknownCard. Unmatched events get
   * UnknownCard, while unmatched elements get ArticleUnknownCard.
   */
  private fun handleEvent(event: Event): KClass<*> = when (event.type) {
    "cover" -> ArticleCoverCard::class
    "list" -> ListSubscribeGridCard::class
    "section" -> SubHeaderTextCard::class
    "authors" -> ArticleAuthorsCard::class
    "payment" -> ArticlePaymentCard::class
    "footer" -> ArticleFooterCard::class
    "article" -> ArticleGrandeCard::class
    "header" -> ArticleHeaderCard::class
    "ending" -> EndingEventCard::class
    "languageMode" -> ArticleLanguageModeCard::class
    "note" -> NoteVentiCard::class
    "empty" -> ArticleEmptyCard::class
    else -> UnknownCard::class
  }

  /**
   * Dispatches on the item's runtime kind. An item that is neither an HElement nor an Event uses
   * ArticleUnknownCard.
   */
  override fun cardClass(model: Renderable): KClass<*> = when (model) {
    is HElement -> handleHElement(model)
    is Event -> handleEvent(model)
    else -> ArticleUnknownCard::class
  }
}
