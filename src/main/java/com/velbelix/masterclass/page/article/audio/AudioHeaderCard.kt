/*
 * Header card for the audio page, taking all of its behaviour from the article header card.
 */
package com.velbelix.masterclass.page.article.audio

import android.view.ViewGroup
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.article.raml.ArticleHeaderCard

class AudioHeaderCard(parent: ViewGroup, holder: CardHolder<Event>?)
    : ArticleHeaderCard(parent, holder)
