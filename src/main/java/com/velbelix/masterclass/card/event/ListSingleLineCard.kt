/*
 * Binds a list event into a single-line card whose trailing controls depend on the selection mode
 * the holder reports. bind fills in the icon, title and meta line, then asks the holder for the
 * "selectionMode" event and switches on its type. "result" shows a done, close or loading icon for
 * each item; "selection" makes the row toggle event.isSelected and report the change through
 * onEvent; "subscribe" shows the subscribe action. switchShowActionMenu always hides the subscribe
 * button, so the "subscribe" branch must show it again after calling it.
 */
package com.velbelix.masterclass.card.event

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.config.AppMode
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toDisplayText
import com.velbelix.masterclass.card.CardEventListener

class ListSingleLineCard(parent: ViewGroup, holder: CardEventListener<Event>?)
    : EventCard(parent, holder)
{
    init
    {
        addBinders(ArticleClickBinder(), EventActionBinder())
    }

    private fun switchShowActionMenu(view: View, show: Boolean)
    {
        view.findViewById<Group>(ViewIds.action_menu)
                .setVisibility(if (show) View.VISIBLE else View.GONE)
        view.findViewById<ImageView>(ViewIds.action_subscribe)
                .setVisibility(View.GONE)
    }

    /**
     * A null selection counts as unselected and shows the empty box.
     */
    private fun updateSelectionIcon(view: View, selected: Boolean?)
    {
        view.findViewById<ImageView>(ViewIds.selection)
                .setImageResource(
                        if (selected == true)
                            R.drawable.ic_check_box_24px
                        else
                            R.drawable.ic_check_box_outline_blank_24px)
    }

    override fun bind(view: View, event: Event, position: Int)
    {
        super.bind(view, event, position)

        // Nothing in the card is updated when the event has no listInfo.
        event.listInfo?.let { listInfo ->
            if (listInfo.icon == null) {
                view.findViewById<ImageView>(ViewIds.icon)
                        .setImageResource(R.drawable.default_feed)
            } else {
                view.findViewById<ImageView>(ViewIds.icon).loadImage(
                        listInfo.icon,
                        ImageLoadOptions.Builder()
                                .apply { cornerRadius = 4 }
                                .build())
            }

            view.findViewById<TextView>(ViewIds.title).text = listInfo.name

            // Meta line: filter name and, in full mode, the subscriber count
            val metaList = mutableListOf<String>()
            event.filter?.let {
                metaList.add(it.name.toDisplayText())
            }
            // The subscriber count is added only in FULL mode and only when it is above zero, so a
            // filter plus 120 subscribers gives two meta entries.
            if (AppFlags.currentMode() == AppMode.FULL && listInfo.subscriberNumber > 0) {
                val subscribeString = view.context.getString(
                        R.string.format_subscribe_number,
                        listInfo.subscriberNumber)
                metaList.add(subscribeString)
            }

            val metaString =
                    if (metaList.size > 0) {
                        // The second argument is a prefix, so ["News", "120 subscribers"] becomes
                        // " · News · 120 subscribers". The size check is needed because
                        // joinToString on an empty list would still emit the prefix.
                        metaList.joinToString(" · ", " · ")
                    } else {
                        ""
                    }
            view.findViewById<TextView>(ViewIds.meta).text = metaString

            // If the holder is null or returns null, the type is null and the else branch hides
            // the action menu.
            val selectionModeEvent = holder?.queryEvent("selectionMode")
            when (selectionModeEvent?.type)
            {
                "result" -> {
                    switchShowActionMenu(view, true)
                    // isSelected is tri-state here: true shows done, false shows close, and null
                    // shows the loading drawable.
                    val iconDrawable =
                        if (event.isSelected == true)
                            R.drawable.ic_done_24px
                        else if (event.isSelected == false)
                            R.drawable.ic_close_24px
                        else
                            R.drawable.ic_loading

                    view.findViewById<ImageView>(ViewIds.selection)
                        .setImageResource(iconDrawable)

                    // Only an AnimatedVectorDrawable is started, so static icons are left as they
                    // are.
                    if (view.findViewById<ImageView>(ViewIds.selection).drawable
                        is AnimatedVectorDrawable) {
                        view.findViewById<ImageView>(ViewIds.selection)
                                .drawable
                                .let {it as AnimatedVectorDrawable?}
                                ?.start()
                    }

                    // Clearing the row listener keeps a handler set by an earlier "selection" bind
                    // from still toggling this item.
                    view.setOnClickListener(null)
                }
                "selection" -> {
                    switchShowActionMenu(view, true)
                    updateSelectionIcon(view, event.isSelected)
                    view.setOnClickListener(
                            object: View.OnClickListener {
                                override fun onClick(clickedView: View)
                                {
                                    // Null is treated as unselected, so the first tap selects the
                                    // item.
                                    event.isSelected = !(event.isSelected ?: false)

                                    updateSelectionIcon(view, event.isSelected)

                                    // The holder is notified after the icon update, so it sees the
                                    // new isSelected value.
                                    holder?.onEvent("selectionChanged", event)
                                }
                            })
                    view.findViewById<ImageView>(ViewIds.preview).setOnClickListener(
                            object: View.OnClickListener {
                                override fun onClick(clickedView: View)
                                {
                                    // Preview first opens the list by id, then falls back to a web
                                    // preview of the feed url with isRss set, and otherwise shows
                                    // a not-supported toast.
                                    if (listInfo.listId != null) {
                                        val intent = DeepLinkIntentFactory
                                            .listIntent(view.context,
                                            listInfo.listId)

                                        view.context.startActivity(intent)
                                    } else if (listInfo.url != null) {
                                        val intent = DeepLinkIntentFactory
                                            .pathIntent(view.context,
                                            "discover/wechat-preview",
                                            params = mapOf(
                                                "url" to listInfo.url!!,
                                                "isRss" to true.toString()))

                                        view.context.startActivity(intent)
                                    } else {
                                        Toast.makeText(
                                            view.context,
                                            view.context.getString(R.string.hint_feed_not_support_preview),
                                            Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            })
                }
                "subscribe" -> {
                    // The helper has just hidden the subscribe button, so it is made visible again
                    // here.
                    switchShowActionMenu(view, false)
                    view.findViewById<ImageView>(ViewIds.action_subscribe)
                            .setVisibility(View.VISIBLE)
                }
                else -> {
                    switchShowActionMenu(view, false)
                }
            }
        }
    }

    override fun layoutResId(): Int = R.layout.card_list_single_line
}
