/*
 * Binds a timeline card for an event that may carry an article. It draws the timeline's connector
 * lines from the event's position style, shows the article title, its source list's name and icon,
 * and the open and remark counts, and wires taps to open the article or the list. bind calls
 * EventCard's bind first. It then fills the article part, which also builds the popup menu through
 * bindMenu. Last, it attaches up to three filtered notes as NoteAttachmentCard views, plus a chip
 * counting the rest.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.store.ReadStateStoreHolder
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.toVisibility

import kotlinx.android.synthetic.main.card_article_timeline.view.*

import org.jetbrains.anko.sdk27.coroutines.onClick

import kotlin.math.min

class ArticleTimelineCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    /**
     * Returns before touching the menu button when the event has no article. Otherwise it builds a
     * new PopupMenu on each bind.
     */
    private fun bindMenu(view: View, event: Event) {
        val article = event.article ?: return

        val context = view.context
        val menuButton = view.menu
        val popup = PopupMenu(context, menuButton)
        popup.menuInflater.inflate(R.menu.menu_article_subheader, popup.menu)

        val markItem = popup.menu.findItem(R.id.action_mark)
        val shareItem = popup.menu.findItem(R.id.action_share)
        // The mark state is read once here. It both picks the item title and is handed to the mark
        // listener, so the listener sees the state as it was at bind time.
        val marked = ReadStateStoreHolder.instance.isMarked(article.docId)

        markItem.title = context.getString(if (marked) R.string.action_cancel_mark else R.string.action_mark)
        markItem.setOnMenuItemClickListener(ArticleMarkMenuItemListener(marked, markItem, article, view, event))
        shareItem.setOnMenuItemClickListener(ArticleShareMenuItemListener(article, view, event))

        menuButton.setOnClickListener(ArticleMenuClickListener(popup))
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        val cardConfig = event.cardConfig
        val positionStyle = cardConfig?.positionStyle

        // The line above the dot is dashed only for the start or single position. A null or
        // unknown style falls to solid.
        view.line_from.setBackgroundResource(
            if (listOf("positionAsStart", "positionAsSingle")
                    .contains(positionStyle)
            )
                R.drawable.line_dash_vertical
            else
                R.drawable.line_solid_vertical
        )
        // The line below is dashed for the end or single position. So "positionAsEnd" gives a
        // solid line above and a dashed line below, and "positionAsSingle" dashes both.
        view.line_to.setBackgroundResource(
            if (listOf("positionAsEnd", "positionAsSingle")
                    .contains(positionStyle)
            )
                R.drawable.line_dash_vertical
            else
                R.drawable.line_solid_vertical
        )

        val article = event.article
        val contextListInfo = event.contextListInfo
        if (article != null) {
            view.article_title.text = article.title

            val listInfo = event.originalListInfo
            view.list_name.text = listInfo?.name

            Glide.with(view.context)
                .load(listInfo?.icon)
                .placeholder(R.drawable.circle_dark)
                .apply(RequestOptions.circleCropTransform())
                .into(view.list_icon)

            val summaryList = ArrayList<String>()

            val totalOpens = event.totalOpens
            // Zero counts are left out. With 0 opens and 4 remarks, only the remark text shows;
            // with neither, note_meta is set to an empty string.
            if (totalOpens > 0) {
                summaryList.add(view.context.getString(R.string.format_read_count, totalOpens))
            }

            val totalRemarks = event.totalRemarks
            if (totalRemarks > 0) {
                summaryList.add(view.context.getString(R.string.format_total_mark_number, totalRemarks))
            }

            view.note_meta.text = summaryList.joinToString(" \u00b7 ")

            view.article_title.onClick {
                // The article opens with the context list's id, not the id of the list shown in
                // list_name.
                openArticle(view.context, article.docId, contextListInfo?.listId)
            }

            view.meta_info_layout.onClick {
                // The tap does nothing when the original list info or its listId is null.
                val listId = listInfo?.listId ?: return@onClick
                view.context.startActivity(DeepLinkIntentFactory.listIntent(view.context, listId))
            }

            // With an article, line_to starts a subGrid dimension lower; without one, the margin
            // is reset to 0. The view can be bound more than once, so both branches set it.
            val lineToParams = view.line_to.layoutParams as ViewGroup.MarginLayoutParams
            lineToParams.topMargin = ThemeColors.instance.dimenPx(R.dimen.subGrid)

            bindMenu(view, event)
        } else {
            val lineToParams = view.line_to.layoutParams as ViewGroup.MarginLayoutParams
            lineToParams.topMargin = 0
        }

        view.meta_info_layout.visibility = (article != null).toVisibility()
        view.article_title.visibility = (article != null).toVisibility()
        view.line_from_layout.visibility = (article != null).toVisibility()
        view.line_dot.visibility = (article != null).toVisibility()
        view.action_menu.visibility = (article != null).toVisibility()

        // Only these note types are shown as attachments; at most three inline
        val notes = event.notes?.filter { listOf(1, 3, 2, 5).contains(it.noteType) }
        val notesCount = notes?.size ?: 0
        // Clears notes added by an earlier bind of this view before new ones are added.
        view.notes_layout.removeAllViews()
        // min keeps the sublist inside the list's bounds. With 5 matching notes, the first 3 are
        // attached and the chip reads 2.
        val attachedNotes = notes?.subList(0, min(3, notesCount))
        attachedNotes?.forEach {
            val card = NoteAttachmentCard(view.notes_layout, holder)
            val cardView = card.containerView as ViewGroup
            // Writes the context list's id into each attached note object itself before binding
            // it.
            it.listId = contextListInfo?.listId
            card.bindNote(cardView, it, onFocus = true)
            view.notes_layout.addView(card.containerView)
        }

        val hasAttachedNote = notesCount > 0
        view.notes_layout.visibility = hasAttachedNote.toVisibility()

        if (notesCount > 3) {
            view.more_note_chip.text =
                view.context.getString(R.string.format_doc_note_count, notesCount - 3)
            // The chip gets a click handler only when there is an article to open.
            if (article != null) {
                view.more_note_chip.onClick {
                    openArticle(
                        view.context,
                        article.docId,
                        contextListInfo?.listId
                    )
                }
            }
        }
        view.more_note_chip.visibility = (notesCount > 3).toVisibility()
    }

    override fun layoutResId() = R.layout.card_article_timeline
}
