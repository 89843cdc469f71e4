package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * Same as ListUserCarouselCard.
 */
class SectionListUserCarouselCard(parent: ViewGroup, holder: CardHolder<Event>?) : ListUserCarouselCard(parent, holder, null)
