/*
 * Acts as both an event card and a card factory. Each bind maps the event's type to a card class
 * and keeps the current inner card when it still matches. Otherwise it clears the container frame
 * and installs a new inner card, then binds the inner card with the same model and position. The
 * innerCard field is the only state carried between binds.
 */
package com.velbelix.masterclass.page.article.course

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.ArticleGrandeCard
import com.velbelix.masterclass.card.event.ArticleProductUnlockCard
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.card.event.FragmentImageCard
import com.velbelix.masterclass.card.event.FragmentTextCard
import com.velbelix.masterclass.card.event.SubHeaderTextCard
import com.velbelix.masterclass.card.event.UnknownCard
import com.velbelix.masterclass.model.Event
import kotlin.reflect.KClass

// Hosts an inner card chosen by the event type and recreates it when the type changes
class CourseEventContainerCard(val parent: ViewGroup,
                               holder: CardHolder<Event>?
) : EventCard(parent, holder), CardFactory<Event> {
    override fun layoutResId(): Int = R.layout.card_course_event_container

    override fun cardClass(model: Event): KClass<*> {
        return when (model.type) {
            "product" -> ArticleProductUnlockCard::class
            "article" -> when {
                // Article events split by style: "lecture" gets the course lecture card, and any
                // other style, or null, gets the grande article card.
                model.style == "lecture" -> CourseLectureCard::class
                else -> ArticleGrandeCard::class
            }
            "text" -> FragmentTextCard::class
            "image" -> FragmentImageCard::class
            "section" -> {
                when (model.section?.type) {
                    "header" -> SubHeaderTextCard::class
                    else -> SubHeaderTextCard::class
                }
            }
            else -> UnknownCard::class
        }
    }

    private var innerCard: Card<Event>? = null

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        val cardClass = cardClass(model)
        // isInstance also accepts subclasses, so an inner card is reused whenever it is of the
        // chosen class or derived from it.
        if (innerCard == null || !cardClass.isInstance(innerCard)) {
            // Emptied first so that the frame holds only the new inner card's view.
            if (view.findViewById<FrameLayout>(ViewIds.container).childCount > 0) {
                view.findViewById<FrameLayout>(ViewIds.container).removeAllViews()
            }
            @Suppress("UNCHECKED_CAST")
            innerCard = card(cardClass as KClass<Card<Event>>, view.findViewById<FrameLayout>(ViewIds.container), holder)
            view.findViewById<FrameLayout>(ViewIds.container).addView(innerCard!!.containerView)
        }
        // Runs on every bind, not only after creation, so a reused inner card still shows the new
        // model.
        innerCard?.let { it.bind(it.containerView, model, position) }
    }
}
