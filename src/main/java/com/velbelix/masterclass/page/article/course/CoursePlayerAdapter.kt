/*
 * Shows a course player's content as a RecyclerView list: any lesson notes first, then an optional
 * lesson intro, then a headline followed by the upcoming lessons. getItem and getItemCount build
 * this order from the same three sources. updateLessonIntro and updateNotesEvent change those
 * sources and then redraw the whole list. View types are indexes into a growing list of card
 * classes, which CourseCardFactory picks per item and later builds.
 */
package com.velbelix.masterclass.page.article.course

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.card.queryEvent
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.model.CardConfig
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.model.Section
import kotlin.reflect.KClass

class CoursePlayerAdapter(private val event: Event,
                          private val lessons: List<MediaPlaylistItem>,
                          private val holder: CardEventListener<Renderable>)
    : RecyclerView.Adapter<CoursePlayerAdapter.ViewHolder>() {

    private val factory = CourseCardFactory()
    // Card classes seen so far; the index is used as the view type
    private val clazzList = mutableListOf<KClass<*>>()
    private var introEvent: Event? = null
    private val endingEvent = Event("ending")
    private var notesEvents: MutableList<Event> = mutableListOf()

    /**
     * Rebuilds the full ordered list on every call and returns one entry. For example, with 2
     * notes entries, an intro and 3 lessons, positions 0–1 are notes, 2 is the intro, 3 is the
     * headline and 4–6 are lessons.
     */
    fun getItem(position: Int): Renderable {
        val items = mutableListOf<Renderable>()
        items.addAll(notesEvents)
        introEvent?.let {
            items.add(it)
        }
        if (lessons.isNotEmpty()) {
            items.add(Event("section", style = "headline",
                    section = Section("header", "下一节课", action = null)))
            lessons.forEach {
                // The card config is set on the result of copy(), not on the entry held in
                // lessons.
                it.copy().apply {
                    cardConfig = CardConfig(attachStyle = "attachListNormal", actions = "none", autoPlay = true)
                }.run {
                    items.add(this)
                }
            }
        }

        return items[position]
    }

    /**
     * Must match the order and size in getItem: notes, then intro if set, then lessons plus one
     * headline. The example above gives 2 + 1 + (3 + 1) = 7.
     */
    override fun getItemCount(): Int {
        var size = notesEvents.size
        val hasIntro = introEvent != null
        size += if (hasIntro) 1 else 0
        if (lessons.isNotEmpty()) {
            size += lessons.size + 1
        }

        return size
    }

    /**
     * Registers a card class the first time it is seen, so equal classes share one view type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val cardClass = factory.cardClass(item)
        val index = clazzList.indexOf(cardClass)
        if (index >= 0) {
            return index
        }
        clazzList.add(cardClass)
        return clazzList.size - 1
    }

    fun updateLessonIntro(introEvent: Event) {
        this.introEvent = introEvent
        notifyDataSetChanged()
    }

    fun updateNotesEvent() {
        // Clears first so repeated calls don't pile up headers; with no notes, the notes block
        // disappears.
        notesEvents.clear()
        val event: MediaPlaylistItem? = holder.queryEvent<MediaPlaylistItem>("playVideo")
        val notes = event?.sectionsEvent?.notes
        if (!notes.isNullOrEmpty()) {
            notesEvents.add(Event("section", style = "normal",
                    section = Section("header", "课程要点：", action = null)))
            notesEvents.add(Event("notes", System.currentTimeMillis(), notes = notes))
        }
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType must be an index that getItemViewType has already added to clazzList.
        val cardClass = clazzList[viewType] as KClass<Card<Renderable>>
        val card = factory.card(cardClass, parent, holder)
        return ViewHolder(card)
    }

    inner class ViewHolder(private val card: Card<Renderable>) : RecyclerView.ViewHolder(card.containerView) {
        fun bind(model: Renderable, position: Int) {
            card.bind(card.containerView, model, position)
        }
    }
}
