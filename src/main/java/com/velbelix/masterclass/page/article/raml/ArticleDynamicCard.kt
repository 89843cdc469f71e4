package com.velbelix.masterclass.page.article.raml

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.card.event.TopicPremiumCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.raml.model.HCard
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.card.CardEventListener

class ArticleDynamicCard(parent: ViewGroup, listener: CardEventListener<HElement>?) : ArticleCard(parent, listener) {

	override fun layoutResId(): Int {
		return R.layout.article_card_item
	}

	/**
	 * The card this view shows now, so a load that ends after the view moved on binds nothing.
	 */
	private var shownCard: HCard? = null

	override fun bind(view: View, model: HElement, position: Int) {
		super.bind(view, model, position)

		val viewGroup = view as ViewGroup
		val card = model.card!!
		shownCard = card
		// An unloaded card clears the container and loads asynchronously; bindCard runs only on an
		// ok result for the card still shown, so a failed load leaves the container empty.
		if (!card.loaded) {
			viewGroup.removeAllViews()
			card.load(Caller(viewGroup.context) { if (it.ok && shownCard === card) bindCard(card) })

		} else {
			bindCard(card)
		}
	}

	private fun bindCard(card: HCard) {
		val vg = containerView as ViewGroup
		// reuse the existing child only when the container is tagged with the same card
		val cardView = with(vg.getTag(R.id.card)) {
			if (this is HCard && this.id == card.id && this.type == card.type) {
				vg.getChildAt(0)
			} else
				null
		}
		val event = Event(card.type, topic = card.topic)
		if (cardView == null) {
			if (Log.isLoggable(loggerTag, Log.INFO))
				Log.i(loggerTag, "new dynamic card for $event")

			vg.removeAllViews()
			addDynamicCard(vg, event)
			vg.setTag(R.id.card, card)
		} else {
			if (Log.isLoggable(loggerTag, Log.INFO))
				Log.i(loggerTag, "old dynamic card for $event")

			// The child's R.id.card tag holds the EventCard set in addDynamicCard, so the reused
			// view can be rebound without inflating.
			val dynamicCard = cardView.getTag(R.id.card) as EventCard
			dynamicCard.bind(dynamicCard.containerView, event, 0)
		}
	}

	private fun addDynamicCard(vg: ViewGroup, event: Event) {
		// Only "topic" produces a child view; any other type leaves the container empty.
		when (event.type) {
			"topic" -> {
				val dynamicCard = TopicPremiumCard(vg, null)
				dynamicCard.bind(dynamicCard.containerView, event, 0)
				dynamicCard.containerView.setTag(R.id.card, dynamicCard)
				vg.addView(dynamicCard.containerView)

			}
		}
	}
}
