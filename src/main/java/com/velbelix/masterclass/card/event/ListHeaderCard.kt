/*
 * Binds a list header card from the event's listInfo. It shows a circle-cropped icon loaded
 * through loadImage, the list name, and a one-line meta text. An event-action binder is attached
 * at construction. Nothing beyond the base binding runs when listInfo is null.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage

open class ListHeaderCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        // This open class registers only the event-action binder, unlike the grid card, which also
        // adds article clicks.
        addBinders(EventActionBinder())
    }

    override fun layoutResId() = R.layout.card_list_header

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        event.listInfo?.let { listInfo ->
            // 列表圖示
            view.findViewById<ImageView>(R.id.icon).loadImage(
                listInfo.icon,
                ImageLoadOptions.Builder().apply {
                    // Circle crop is the only option set; the other builder defaults stay as they
                    // are.
                    circleCrop = true
                }.build()
            )
            // 列表名稱
            view.findViewById<TextView>(R.id.title).text = listInfo.name
            // 列表簡介
            view.findViewById<TextView>(R.id.meta).text =
                if (listInfo.description.isNullOrEmpty()) listInfo.tagline
                else listInfo.description
        }
    }

}
