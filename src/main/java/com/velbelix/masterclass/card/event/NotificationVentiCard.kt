/*
 * Fills a notification card from an Event: stacked user avatars, an unread badge, a styled title
 * sentence, a time suffix and an optional snippet. The title is built in one
 * SpannableStringBuilder: bold user names first, then wording chosen by the message type, then the
 * time. The same type branch also decides where a tap on the card navigates. Every tap handler
 * hides the unread badge through afterClick before it navigates.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup

import com.velbelix.masterclass.R
import com.velbelix.masterclass.avatar.AvatarLoader
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.DateFormatter

import com.velbelix.masterclass.util.bindFollow
import com.velbelix.masterclass.util.drawUserAvatars

import kotlinx.android.synthetic.main.card_notification_venti.view.*

import androidx.core.text.inSpans
import org.jetbrains.anko.sdk27.coroutines.onClick

import kotlin.math.max

/**
 * Builds on EventCard, which supplies the base binding that bind runs first; holder is passed
 * through unchanged.
 */
class NotificationVentiCard(parent: ViewGroup, holder: CardHolder<Event>?):
        EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_notification_venti

    /**
     * Runs the base binding first, then returns early when the event has no notificationMessage,
     * leaving the card's own views untouched.
     */
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        val data = event.notificationMessage ?: return

        val contentEvent = data.contentEvent

        view.image.run {
            // Pixel sizes are recomputed from dp on every bind: a 40dp avatar with an 8dp corner
            // radius and a 2dp outline in the canvas colour.
            val size = ThemeColors.instance.dpToPx(40).toInt()
            val radius = ThemeColors.instance.dpToPx(8).toInt()
            drawUserAvatars(context, size, radius, 3, data.users,
                    ThemeColors.instance.dpToPx(2).toInt(),
                    ThemeColors.instance.resolveColor(view.context, R.attr.colorCanvas), AvatarLoader(this))
        }
        // A null isRead counts as unread, so the badge shows unless the flag is exactly true.
        view.unread_badge.visibility = if (data.isRead == true) View.GONE else View.VISIBLE

        view.action_follow.visibility = View.GONE
        // Cleared on every bind too, so a card without a target keeps no earlier card's tap.
        view.notification_card.setOnClickListener(null)

        val builder = SpannableStringBuilder()
        // Caps the names shown at three and at the users actually present, e.g. totalUserNumber 5
        // with 4 users gives 3, while total 2 with 3 users gives 2.
        val contextNamesCount = minOf(data.totalUserNumber, data.users.size, 3)
        if (data.isGroupMessage == true) {
            // With 3 names this joins the first two and leaves users[2] for after " 和 ", with 2 it
            // takes only the first, and with 0 or 1 it takes one; an empty user list yields an
            // empty bold run.
            val firstName = data.users.take(max(1, contextNamesCount - 1))
                    .joinToString("、") { item -> item.name }
            builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append(firstName) }
            // with two or more shown users, the last one is appended after " 和 "
            if (contextNamesCount >= 2) {
                val contextName = data.users[if (contextNamesCount > 2) 2 else 1].name
                builder.append(" 和 ")
                builder.inSpans(TextAppearanceSpan(view.context,
                        R.style.TextStrongStyle)) { append(contextName) }
            }
            // The count phrase appears only when more than three people acted, and it shows the
            // full total, not the number of names listed.
            if (data.totalUserNumber > 3) {
                builder.append(" 等 ${data.totalUserNumber} 人")
            }
        } else {
            // In non-group messages only the first user is named and a missing user leaves the
            // name out entirely.
            val userInfo = data.users.firstOrNull()
            if (userInfo != null) {
                builder.inSpans(TextAppearanceSpan(view.context,
                        R.style.TextStrongStyle)) { append(userInfo.name) }
            }
        }
        when (data.type) {
            "follow" -> {
                // A follow message without a content user returns here, before the title, time and
                // description are set.
                val userInfo = contentEvent?.user ?: return
                builder.append(" 关注了你")
                view.action_follow.bindFollow(view, userInfo, false) {
                    afterClick(it)
                }
                view.notification_card.onClick {
                    afterClick(view)
                    view.context.startActivity(DeepLinkIntentFactory.userIntent(view.context, userInfo.uid, null))
                }
            }
            "like" -> {
                when (contentEvent?.type) {
                    "note" -> {
                        if (contentEvent.note == null) {
                            builder.append(" \uD83D\uDCA1 了你的笔记")
                        } else {
                            // The null check above makes this non-null, and the tap handler reads
                            // the note again when it fires.
                            val note = contentEvent.note!!
                            builder.append(" \uD83D\uDCA1 了你在")
                            builder.inSpans(TextAppearanceSpan(view.context,
                                    R.style.TextStrongStyle)) { append("「${note.title}」") }
                            builder.append("中的笔记")
                            view.notification_card.onClick {
                                afterClick(view)
                                view.context.startActivity(DeepLinkIntentFactory.noteIntent(view.context,
                                        contentEvent.note!!.id))
                            }
                        }
                    }
                }
            }
            "mark" -> {
                // Only the noteType selects the wording, and a missing note falls to the generic
                // phrase in the else branch.
                when (contentEvent?.note?.noteType) {
                    2 -> {
                        builder.append(" ⭕ 了你在")
                        builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append("「${contentEvent.note!!.title}」") }
                        builder.append("中马克的图片")
                    }

                    1 -> {
                        builder.append(" ⭕ 了你马克的")
                        builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append("「${contentEvent.note!!.title}」") }
                    }
                    3 -> {
                        builder.append(" ⭕ 了你在")
                        builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append("「${contentEvent.note!!.title}」") }
                        builder.append("中的马克")
                    }
                    4 -> {
                        builder.append(" ⭕ 了你在")
                        builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append("「${contentEvent.note!!.title}」") }
                        builder.append("中马克的音频")
                    }
                    else -> {
                        builder.append(" ⭕ 了你的马克")
                    }
                }
                // This handler is installed even when there is no note, so a tap still hides the
                // badge and then stops.
                view.notification_card.onClick {
                    afterClick(view)
                    val note = contentEvent?.note ?: return@onClick
                    // Type 1 opens the article by doc id and list only, while other types also
                    // pass the note id and type.
                    if (note.noteType == 1) {
                        openArticle(view.context, note.docId,
                                contentEvent.contextListInfo?.listId)
                    } else {
                        openArticle(view.context, note.docId,
                                contentEvent.contextListInfo?.listId, note.id, note.noteType)
                    }
                }
            }
            "open" -> {
                when (contentEvent?.article?.contentType) {
                    "article" -> {
                        builder.append(" 读了你马克的文章")
                    }
                    "audio" -> {
                        builder.append(" 听了你马克的节目")
                    }
                    else -> {
                        builder.append(" 读了你马克的内容")
                    }
                }
                // The quoted title comes from the note, while the tap target below comes from the
                // article.
                builder.inSpans(TextAppearanceSpan(view.context, R.style.TextStrongStyle)) { append("「${contentEvent?.note?.title}」") }
                // The card becomes tappable only when an article is present.
                contentEvent?.article?.let { article ->
                    view.notification_card.onClick {
                        afterClick(view)
                        openArticle(view.context, article.docId,
                                contentEvent.contextListInfo?.listId)
                    }
                }
            }
        }

        // The time suffix uses the caption style, tinted with colorOnCanvas at alpha 40, since 255
        // × 0.16 = 40.8 truncates to 40.
        builder.inSpans(
                TextAppearanceSpan(view.context, R.style.Widget_FrappuccinoComponents_TextView_Caption1),
                ForegroundColorSpan(ThemeColors.instance.resolveColorWithAlpha(view.context, R.attr.colorOnCanvas,
                        (255 * 0.16).toInt()))) { append(" · ${DateFormatter.format(data.messageTime)}") }
        view.title.text = builder

        // A null or empty snippet hides the description, so a reused card does not keep old text.
        if (contentEvent?.note?.snippet.isNullOrEmpty()) {
            view.description.visibility = View.GONE
        } else {
            view.description.visibility = View.VISIBLE
            view.description.text = contentEvent?.note?.snippet
        }
    }

    /**
     * Hides the badge on the bound view only; no read state is stored here, so the next bind shows
     * it again from isRead.
     */
    private fun afterClick(view: View) {
        view.unread_badge.visibility = View.GONE
    }
}
