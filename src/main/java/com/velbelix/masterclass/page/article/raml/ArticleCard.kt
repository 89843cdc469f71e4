/*
 * This is the base for the article cards, fixing the card's model type to HElement so that
 * subclasses bind article elements.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.ViewGroup

import androidx.annotation.Keep

import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement

@Keep
abstract class ArticleCard(parent: ViewGroup, holder: CardHolder<HElement>?) :
  Card<HElement>(parent, holder)
