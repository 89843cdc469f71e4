/*
 * Holds binding helpers shared by event cards. bindArticleBylines shows or hides the first
 * writer's avatar and name, then hands off to bindArticleFrom. bindArticleFrom fills the badge,
 * the lesson-count meta text and the learning-progress text. Neither helper changes anything when
 * the event has no article. cardConfig takes the event's own config and otherwise falls back to
 * one queried from the holder.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Keep

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.CardConfig
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility

import kotlin.math.roundToInt

/**
 * The annotation keeps this class from being removed or renamed when the code is shrunk.
 */
@Keep
abstract class EventCard(parent: ViewGroup, holder: CardHolder<Event>?) : Card<Event>(parent, holder) {

  fun bindArticleBylines(
      view: View,
      event: Event,
      hideDate: Boolean = false,
      highlightDate: Boolean = false
  ) {
    event.article?.let { article ->
        val firstUser = article.writers.firstOrNull()
        // Visibility is set in both branches, so the result never depends on the layout's default
        // state.
        if (firstUser != null) {
            view.findViewById<ImageView>(R.id.user_avatar).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.user_name).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.user_avatar).loadImage(
                firstUser.avatar,
                ImageLoadOptions.Builder().apply {
                    // The avatar is loaded with a circular crop.
                    circleCrop = true
                }.build()
            )
            view.findViewById<TextView>(R.id.user_name).text = firstUser.name
        } else {
            view.findViewById<ImageView>(R.id.user_avatar).visibility = View.GONE
            view.findViewById<TextView>(R.id.user_name).visibility = View.GONE
        }

        // Passes true for hideIcon and hideSource, and forwards the caller's date flags unchanged.
        bindArticleFrom(view, event, true, true, hideDate, highlightDate)
    }
  }

  fun bindArticleFrom(
      view: View,
      event: Event,
      hideIcon: Boolean = false,
      hideSource: Boolean = false,
      hideDate: Boolean = false,
      highlightDate: Boolean = false
  ) {
    event.article?.let { article ->
        view.findViewById<TextView>(R.id.badge).text = article.tag
        // The badge shows only when the tag is neither null nor empty. Its text is still assigned
        // when it is hidden.
        view.findViewById<TextView>(R.id.badge).visibility =
            (!article.tag.isNullOrEmpty()).toVisibility()
        // Only this exact tag gets the secondary background with colorOnSecondary text. Any other
        // tag, including null, gets the gray background with colorCanvas text.
        if (article.tag == "即将发布") {
            view.findViewById<TextView>(R.id.badge)
                .setBackgroundResource(R.drawable.badge_secondary_round_background)
            view.findViewById<TextView>(R.id.badge).setTextColor(
                ThemeColors
                    .instance
                    .resolveColor(view.context, R.attr.colorOnSecondary)
            )
        } else {
            view.findViewById<TextView>(R.id.badge)
                .setBackgroundResource(R.drawable.badge_gray_round_background)
            view.findViewById<TextView>(R.id.badge).setTextColor(
                ThemeColors
                    .instance
                    .resolveColor(view.context, R.attr.colorCanvas)
            )
        }

        val episodeVideoItems = event.toEpisodeVideoItems()
        // The count comes from the items built by toEpisodeVideoItems, so 12 items gives "共 12 课".
        view.findViewById<TextView>(R.id.meta).text = "共 ${episodeVideoItems.size} 课"

        if (event.isInProgress) {
            // Reads back the count text just set and appends the separator.
            view.findViewById<TextView>(R.id.meta).text =
                view.findViewById<TextView>(R.id.meta).text.toString() + " · "
            view.findViewById<TextView>(R.id.progress).visibility = View.VISIBLE
            // Progress is scaled to a percentage and rounded. For example, 0.456 becomes 45.6,
            // which rounds to 46 and shows as "已学习 46%".
            view.findViewById<TextView>(R.id.progress).text =
                "已学习 " + (event.progress.times(100).roundToInt().toString() + "%")
        } else {
            // When the event isn't in progress, the meta text keeps only the count.
            view.findViewById<TextView>(R.id.progress).visibility = View.GONE
        }
    }
  }

  /**
   * Returns the event's own config when it has one. Otherwise it asks the holder for "cardConfig",
   * and returns null when there is no holder or no result.
   */
  protected fun cardConfig(event: Event): CardConfig? = event.cardConfig
      ?: holder?.queryEvent("cardConfig")?.cardConfig
}
