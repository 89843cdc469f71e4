/*
 * Feeds a RecyclerView for a course page. It shows a cover row and a tab-bar row, then rows that
 * depend on the tab currently reported by holder.queryEvent("selectionChanged"), then a closing
 * row. getItem maps a position to a model, and getItemViewType turns that model's card class into
 * an index in clazzList. onCreateViewHolder reads the class back from that index to build the
 * card. updateIntro and updateLecture replace data and trigger a refresh.
 */
package com.velbelix.masterclass.page.article.course

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.card.queryEvent
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.util.ViewUtils
import kotlin.reflect.KClass

class CourseLessonAdapter(
    val event: Event,
    private val introEvents: MutableList<Event>,
    val lessons: List<MediaPlaylistItem>,
    private val holder: CardEventListener<Renderable>,
) : RecyclerView.Adapter<CourseLessonAdapter.ViewHolder>() {
    private var lectureEvent: Event? = null
    private val factory = CourseCardFactory()
    private val clazzList = mutableListOf<KClass<*>>()
    private val endingEvent = Event("ending")

    // Position 0 is the cover, 1 the tab bar; the rest depends on the selected tab.
    fun getItem(position: Int): Renderable {
        // The cover's notes come from whatever item the listener reports as playing, queried again
        // on every call.
        val viewedItem = holder.queryEvent<MediaPlaylistItem>("playVideo")
        return when (position) {
            0 -> Event(
                "cover",
                article = event.article,
                notes = viewedItem?.sectionsEvent?.notes
            )
            1 -> Event(
                "tab", isPublishedArticle = !event.isPublishedArticle
            )
            else -> {
                val style = holder.queryEvent<Event>("selectionChanged")?.style
                when (style) {
                    // Example: with 3 intro events, positions 2 to 4 read indices 0 to 2, and
                    // position 5 gets endingEvent.
                    CourseTab.Intro.name -> if (position - 2 == introEvents.size) endingEvent else introEvents[position - 2]
                    CourseTab.Playlist.name -> {
                        // Lessons come first, then the lecture if one was set, then endingEvent.
                        if (position - 2 < lessons.size)
                            lessons[position - 2]
                        else if (lectureEvent != null && position - 2 == lessons.size)
                            lectureEvent!!
                        else
                            endingEvent
                    }
                    else -> event
                }
            }
        }
    }

    override fun getItemCount(): Int {
        val tab = holder.queryEvent<Event>("selectionChanged")?.style
        val count = when (tab) {
            CourseTab.Intro.name -> introEvents.size
            CourseTab.Playlist.name -> {
                ViewUtils.assertTrue(lectureEvent != null)
                val count = lessons.size
                if (lectureEvent != null) count + 1 else count
            }
            else -> 0
        }
        // The 3 extra rows are the cover, the tab bar and the final row (endingEvent, or the event
        // when no tab matches).
        return count + 3
    }

    override fun getItemViewType(position: Int): Int {
        val cardClass = factory.cardClass(getItem(position))
        // A card class gets an index on first sight and keeps it, so one class always maps to the
        // same view type.
        val index = clazzList.indexOf(cardClass)
        return if (index >= 0) {
            index
        } else {
            clazzList.add(cardClass)
            clazzList.lastIndex
        }
    }

    fun updateIntro(events: List<Event>) {
        introEvents.clear()
        introEvents.addAll(events)
        // Only the Intro tab shows these events, so other tabs skip the refresh.
        if (holder.queryEvent<Event>("selectionChanged")?.style == CourseTab.Intro.name) {
            notifyDataSetChanged()
        }
    }

    fun updateLecture(lectureEvent: Event) {
        this.lectureEvent = lectureEvent
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Here holder is the ViewHolder parameter, which shadows the listener property.
        holder.bind(getItem(position), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        @Suppress("UNCHECKED_CAST")
        val cardClass = clazzList[viewType] as KClass<Card<Renderable>>
        return ViewHolder(factory.card(cardClass, parent, holder))
    }

    inner class ViewHolder(val card: Card<Renderable>) : RecyclerView.ViewHolder(card.containerView) {
        fun bind(model: Renderable, position: Int) {
            card.bind(card.containerView, model, position)
        }
    }
}
