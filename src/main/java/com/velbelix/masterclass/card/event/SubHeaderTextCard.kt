/*
 * Binds a section header card for an event model: the title comes from the section name, a
 * trailing menu icon is shown or hidden with a chosen drawable, and the title's text appearance
 * and size follow the model's style. The icon's visibility depends on the section's navigation
 * target first, then on an "action_icon" event queried from the holder. Clicking the icon either
 * opens the section's deep link or forwards a "clickView" event with the model to the holder. All
 * work happens in bind, after the base card's bind has run.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event

class SubHeaderTextCard(parent: ViewGroup, holder: CardEventListener<Event>?) :
    EventCard(parent, holder) {
    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        val title = view.findViewById<TextView>(ViewIds.title)
        title.setText(model.section?.name)

        // A navigation target takes priority, so the action icon is never queried when navigateTo
        // is set.
        if (model.section?.navigateTo != null) {
            view.findViewById<ImageView>(ViewIds.menu).isVisible = true
            view.findViewById<ImageView>(ViewIds.menu).setImageResource(R.drawable.ic_baseline_navigate_next_24)
        } else {
            // With a null section the type is null, which is not "text", so notText is true and
            // the holder's action icon can still decide.
            val notText = model.section?.type != "text"
            val actionIcon = holder?.queryEvent("action_icon")
            if (notText && actionIcon != null && !actionIcon.isHidden) {
                view.findViewById<ImageView>(ViewIds.menu).isVisible = true
                view.findViewById<ImageView>(ViewIds.menu).setImageResource(
                    when (actionIcon.type) {
                        "edit" -> R.drawable.ic_edit_24px
                        else -> R.drawable.ic_baseline_navigate_next_24
                    }
                )
            } else {
                view.findViewById<ImageView>(ViewIds.menu).isGone = true
            }
        }
        // "normal" uses the caption appearance with no size override, "headline" uses subtitle at
        // 15sp, and every other style, null included, uses subtitle at 18sp; the textSize is set
        // after the appearance so it overrides the appearance's size.
        when (model.style) {
            "normal" -> ThemeColors.instance.applyTextAppearance(
                title, R.attr.textAppearanceCaption1
            )
            "headline" -> {
                ThemeColors.instance.applyTextAppearance(
                    title, R.attr.textAppearanceSubtitle1
                )
                title.textSize = 15f
            }
            else -> {
                ThemeColors.instance.applyTextAppearance(
                    title, R.attr.textAppearanceSubtitle1
                )
                title.textSize = 18f
            }
        }
        // The 8dp padding and the click listener are applied whether or not the icon is visible.
        ThemeColors.instance.dpToPx(8).toInt().let {
            view.findViewById<ImageView>(ViewIds.menu).setPadding(it, it, it, it)
        }
        view.findViewById<ImageView>(ViewIds.menu).setOnClickListener {
            // Only a non-null url opens the deep link; a navigateTo with a null url falls through
            // to the holder's "clickView" event.
            if (model.section?.navigateTo?.url != null) {
                DeepLinkIntentFactory(model.section!!.navigateTo!!.url).open(view.context)
            } else {
                holder?.onEvent("clickView", model)
            }
        }
    }

    override fun layoutResId(): Int = R.layout.card_section_header_text
}
