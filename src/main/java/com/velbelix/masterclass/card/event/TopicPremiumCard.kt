/*
 * Binds a topic event into a premium card: after the base event binding, it sizes the card, colors
 * it, fills its three text fields and the action chip label, and makes the whole card open the
 * topic by deep link. When the topic has no background color, every color comes from theme
 * attributes. Otherwise the background and text colors are parsed from the topic's own strings by
 * parseColor. Each branch also sets its own chip background.
 */
package com.velbelix.masterclass.card.event

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.google.android.material.chip.Chip
import org.jetbrains.anko.sdk27.coroutines.onClick

class TopicPremiumCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    /**
     * Computed on first access from the parent's width at that moment, then reused for every later
     * bind of this card.
     */
    private val fullWidth by lazy { ThemeColors.instance.widthFor(parent.context, parent.width) }

    override fun layoutResId(): Int {
        return R.layout.card_topic_premium
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        // Events without a topic keep only what the base bind set.
        val topic = event.topic ?: return

        // The height is derived from the width value, so each card's height follows the parent's
        // width.
        view.layoutParams.height = fullWidth

        // Changes the layout's background drawable in place; the cast requires that background to
        // be a GradientDrawable.
        val background = (view.background as GradientDrawable)
        // A null or empty string selects theme colors, so only a non-empty value is parsed.
        if (topic.backgroundColor.isNullOrEmpty()) {
            background.color = ColorStateList.valueOf(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.gray7
                )
            )

            view.findViewById<TextView>(R.id.type).setTextColor(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.colorSecondary
                )
            )
            view.findViewById<TextView>(R.id.title).setTextColor(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.gray100
                )
            )
            view.findViewById<TextView>(R.id.meta).setTextColor(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.gray40
                )
            )

            (view.findViewById<Chip>(R.id.action_main)).chipBackgroundColor =
                ColorStateList.valueOf(ThemeColors.instance.resolveColor(view.context, R.attr.colorCanvas))
        } else {
            background.color = ColorStateList.valueOf(parseColor(topic.backgroundColor))

            // A missing text color falls back to "#000", which parseColor maps to black.
            val textColor = parseColor(topic.textColor ?: "#000")
            view.findViewById<TextView>(R.id.type).setTextColor(textColor)
            view.findViewById<TextView>(R.id.title).setTextColor(textColor)
            view.findViewById<TextView>(R.id.meta).setTextColor(textColor)

            (view.findViewById<Chip>(R.id.action_main)).chipBackgroundColor =
                ColorStateList.valueOf(ThemeColors.instance.resolveColor(view.context, R.attr.gray7))
        }


        view.findViewById<TextView>(R.id.type).text = topic.typeText


        view.findViewById<TextView>(R.id.title).text = topic.title


        // A count of 12 fills the format with "12"; zero shows the no-one-joined hint instead.
        view.findViewById<TextView>(R.id.meta).text = topic.participantNumber.let {
            if (it != 0) {
                view.context.getString(R.string.format_participants_number, it.toString())
            } else {
                view.context.getString(R.string.hint_nobody_join)
            }
        }

        val action = view.findViewById<Chip>(R.id.action_main)
        // Expiry only changes the label; the card stays clickable either way.
        if (topic.isExpired) {
            action.text = view.context.getString(R.string.hint_is_end)
        } else {
            action.text = view.context.getString(R.string.action_join)
        }

        view.onClick {
            view.context.startActivity(DeepLinkIntentFactory.pathIntent(view.context, "topics/${topic.id}"))
        }
    }

    // Shorthand and theme keywords map to fixed black or white.
    private fun parseColor(colorString: String?): Int {
        // For example, "light" gives white, while "#336699" goes to Color.parseColor, which throws
        // on strings it cannot read.
        return when (colorString) {
            "#000", "dark", "\$dark" -> Color.BLACK
            "#fff", "light", "\$light" -> Color.WHITE
            else -> Color.parseColor(colorString)
        }
    }
}
