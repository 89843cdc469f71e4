/*
 * Renders a note's annotation as a list card: an optional bold author prefix, annotation text, the
 * first image and first video, a date line, like and reply counters, and inline replies. `bind`
 * fills every view, then picks text colours through `applyTheme` and a background from the
 * selection state, `backgroundType`, and whether the note is the user's own (or `forceSelf`). It
 * finishes by wiring the like, reply and reply-list helpers. Reply actions require login. When
 * `attachSingleCard` is false they leave the card for a deep-linked replies page; when it is true
 * they open an in-place dialog.
 */
package com.velbelix.masterclass.card.event

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.jzvd.JzvdStd
import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.model.User
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.raml.model.HElement
import com.google.android.material.textfield.TextInputEditText
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.ViewUtils
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.UserBindingUtils
import com.velbelix.masterclass.util.createAlertBuilder
import com.velbelix.masterclass.util.inflate

class NoteAnnotationCard(parent: ViewGroup, holder: CardEventListener<Event>?, private val forceSelf: Boolean = false, private val backgroundType: NoteCardStyle = NoteCardStyle.Gray, private val attachSingleCard: Boolean = false) : Card<Event>(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_annotation_inline

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // Requires `event.note` to be non-null; `bind` throws otherwise. A null `isSelected`
        // counts as not selected.
        val note = event.note!!
        val read: Boolean = event.isRead
        val selected: Boolean = event.isSelected ?: false

        val layout = view as ViewGroup

        // The same navigation to the note's deep link is shared by the card root and the text
        // view, so either tap opens the note.
        val itemAction: () -> Unit = {
            layout.context.startActivity(DeepLinkIntentFactory.createIntent(layout.context, "notes/${note.id}"))
        }
        layout.setOnClickListener { itemAction() }

        var text: CharSequence? = null
        // RAML content wins over plain text. If both are null or empty, `text` stays null, and the
        // text view is hidden below unless the author prefix applies.
        note.annotation?.let { annotation ->
            if (!annotation.raml.isNullOrEmpty()) {
                text = HElement.formatRamlToText(annotation.raml!!)
            } else if (!annotation.text.isNullOrEmpty()) {
                text = annotation.text
            }
        }

        // For read events the author name is prepended in strong style. For example, name "Ann"
        // and text "hi" give "Ann · hi", with the span covering characters 0 to 3. With no text,
        // only the name is shown.
        if (read) {
            val userName = note.user?.name ?: ""
            val name = SpannableString(userName)
            name.setSpan(TextAppearanceSpan(layout.context, R.style.TextStrongStyle), 0, userName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            text = if (text != null) {
                TextUtils.concat(name, " · ", text)
            } else {
                name
            }
        }

        // The checked guard skips building the log message unless INFO logging is enabled for this
        // tag.
        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "annotation text is $text")

        if (text.isNullOrEmpty()) {
            layout.findViewById<TextView>(ViewIds.annotation_text).visibility = View.GONE
        } else {
            // Text shown beside an image uses the smaller caption appearance; text alone uses
            // body2.
            if (note.annotation?.images.isNullOrEmpty()) {
                ThemeColors.instance.applyTextAppearance(layout.findViewById<TextView>(ViewIds.annotation_text), R.attr.textAppearanceBody2)
            } else {
                ThemeColors.instance.applyTextAppearance(layout.findViewById<TextView>(ViewIds.annotation_text), R.attr.textAppearanceCaption1)
            }

            layout.findViewById<TextView>(ViewIds.annotation_text)
                    .apply {
                        // `LinkMovementMethod` makes link spans in the formatted text respond to
                        // taps. The click listener sends other taps on the text to the note page.
                        movementMethod = LinkMovementMethod.getInstance()
                        setOnClickListener { itemAction() }
                        visibility = View.VISIBLE
                    }.text = text
        }

        if (note.annotation?.images.isNullOrEmpty()) {
            layout.findViewById<ImageView>(ViewIds.annotation_image).visibility = View.GONE
        } else {
            layout.findViewById<ImageView>(ViewIds.annotation_image)
                    .apply { visibility = View.VISIBLE }
                    .also {
                        // Only the first image is loaded into the single image view; any further
                        // images are not shown.
                        Glide.with(layout)
                                .load(note.annotation?.images!!.first().url)
                                .into(it)
                    }
        }

        if (note.annotation?.videos.isNullOrEmpty()) {
            layout.findViewById<JzvdStd>(ViewIds.annotation_video).visibility = View.GONE
        } else {
            // As with images, only the first video URL is given to the player.
            layout.findViewById<JzvdStd>(ViewIds.annotation_video)
                    .apply { visibility = View.VISIBLE }
                    .setUp(note.annotation?.videos!!.first().url, null)
        }

        // Passed as the alpha argument to `resolveColorWithAlpha` for the meta (date) colour in
        // the selected and self branches.
        val darkAlpha = 60

        val context = view.context
        val theme = ThemeColors.instance
        val dark = theme.isDarkMode(context)
        // Precedence is selected, then the `None` style, then self or `forceSelf`, then everyone
        // else. A selected note therefore keeps its selected colours even when it is also the
        // user's own.
        if (selected) {
            this.applyTheme(theme.resolveColor(context, R.attr.colorOnSecondary), theme.resolveColorWithAlpha(context, R.attr.colorOnSecondary, darkAlpha))
        } else if (backgroundType == NoteCardStyle.None) {
            this.applyTheme(theme.resolveColor(context, R.attr.colorOnCanvas), theme.resolveColor(context, R.attr.gray60))
        } else if (forceSelf || UserBindingUtils.isSelf(note)) {
            if (dark) {
                this.applyTheme(theme.resolveColor(context, R.attr.colorOnCanvas), theme.resolveColorWithAlpha(context, R.attr.colorOnCanvas, darkAlpha))
            } else {
                this.applyTheme(theme.resolveColor(context, R.attr.colorOnQingmang), theme.resolveColorWithAlpha(context, R.attr.colorOnQingmang, darkAlpha))
            }
        } else {
            this.applyTheme(theme.resolveColor(context, R.attr.colorOnCanvas), theme.resolveColor(context, R.attr.gray60))
        }

        // Background precedence differs from the text colours: selection is ignored here. `None`
        // clears the colour and removes all padding so the card sits flush with its container.
        if (backgroundType == NoteCardStyle.None) {
            layout.setBackgroundColor(layout.context.resources.getColor(android.R.color.transparent))
            layout.setPadding(0, 0, 0, 0)
        } else if (forceSelf || UserBindingUtils.isSelf(note)) {
            if (dark) {
                layout.setBackgroundColor(theme.resolveColor(context, R.attr.gray7))
            } else {
                layout.setBackgroundColor(theme.resolveColor(context, R.attr.colorQingmangLight))
            }
        } else {
            // For other users' notes, the `Gray` style uses the canvas colour and every remaining
            // style uses `gray7`.
            if (backgroundType == NoteCardStyle.Gray) {
                layout.setBackgroundColor(theme.resolveColor(context, R.attr.colorCanvas))
            } else {
                layout.setBackgroundColor(theme.resolveColor(context, R.attr.gray7))
            }
        }

        var date = DateFormatter.format(note.createdTime)
        // Source tag is only shown on other people's notes from users not followed
        if (!UserBindingUtils.isSelf(note) && (note.user?.isFollowed == null || !note.user!!.isFollowed)) {
            var tagString = ""
            // Only sources 2 and 3 map to a tag; any other value leaves `tagString` empty, so the
            // date is shown unchanged. Example: source 2 gives the date, then " · ", then the
            // `tag_pioneer` string.
            when (note.source) {
                2 -> tagString = context.getString(R.string.tag_pioneer)
                3 -> tagString = context.getString(R.string.tag_source_admin)
                else -> {

                }
            }
            if (!tagString.isNullOrEmpty()) {
                date = "$date · $tagString"
            }
        }
        layout.findViewById<TextView>(ViewIds.annotation_date).text = date

        this.bindLikeAction(layout, note)
        this.bindReplyAction(layout, note)

        val replies = view.findViewById<LinearLayout>(ViewIds.replies)
        this.bindReplies(replies, note)
    }

    /**
     * Replies appear only when the feature flag is on, the card is attached as a single card, and
     * the note has replies. In every other case the container is hidden.
     */
    private fun bindReplies(replies: ViewGroup, note: Note) {
        if (!AppFlags.appFeatures || !attachSingleCard || note.replies.isEmpty()) {
            replies.visibility = View.GONE
        } else {
            replies.visibility = View.VISIBLE
            // Clearing first means a repeated bind rebuilds the rows instead of appending a second
            // copy.
            replies.removeAllViews()
            note.replies.forEach { item ->
                val reply = replies.inflate(R.layout.card_reply_inline) as TextView
                replies.addView(reply)
                val text = SpannableStringBuilder()
                // Each row reads as the bold author name, then the `action_reply` string and
                // referrer name when there is a referrer, then " · " and the content.
                ViewUtils.appendSpan(text, (item.user?.name ?: ""), TextAppearanceSpan(replies.context, R.style.TextStrongStyle))
                if (item.referrerUser != null) {
                    text.append(replies.context.getString(R.string.action_reply) + item.referrerUser?.name)
                }
                text.append(" · ${item.content}")

                reply.text = text

                reply.setOnClickListener {
                    // Tapping a reply opens the dialog addressed to that reply's author, so the
                    // hint names them.
                    showReplyDialog(replies, note, item.user)
                }
            }
        }
    }

    /**
     * Draws the like icon and count from the note immediately, then again on footer taps by
     * logged-in users. The footer lookup is null-safe, so layouts without it skip the listener.
     */
    private fun bindLikeAction(layout: ViewGroup, note: Note) {
        updateLikeStatus(layout, note)

        // Tapping the footer needs a login and otherwise redraws the like state from the note.
        layout.findViewById<View>(R.id.footer_bar)?.setOnClickListener {
            if (!AccountManager.instance.isLoggedIn()) {
                LoginActivity.start(layout.context, "like")
                return@setOnClickListener
            }

            updateLikeStatus(layout, note)
        }
    }

    private fun updateLikeStatus(layout: ViewGroup, note: Note) {
        layout.findViewById<ImageView>(R.id.like_btn)?.apply {
            // The filled icon marks a liked note; the outline icon marks an unliked one.
            setImageResource(if (note.isLiked) {
                R.drawable.ic_emoji_objects_24px
            } else {
                R.drawable.ic_emoji_objects_outline_24px
            })
        }
        layout.findViewById<TextView>(R.id.like_count)?.text = note.likedNumber.toString()
    }

    private fun bindReplyAction(layout: ViewGroup, note: Note) {
        val replyBar = layout.findViewById<View>(R.id.reply_bar)
        // When the feature flag is off the bar is hidden, but the count is still written and the
        // click listener is still attached.
        if (!AppFlags.appFeatures) {
            replyBar.visibility = View.GONE
        }
        updateReplyStatus(layout, note)
        replyBar?.setOnClickListener {
            if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "click on reply bar")

            showReplyDialog(layout, note)
        }
    }

    private fun updateReplyStatus(layout: ViewGroup, note: Note) {
        // Shows `adjustReplyCount`, not the size of `replies`.
        layout.findViewById<TextView>(R.id.reply_count)?.text = note.adjustReplyCount.toString()
    }

    /**
     * Checks login first, then chooses between deep-link navigation and the inline dialog.
     * `toUser` is null for the reply bar and set for reply rows.
     */
    private fun showReplyDialog(layout: ViewGroup, note: Note, toUser: User? = null) {
        if (!AccountManager.instance.isLoggedIn()) {
            LoginActivity.start(layout.context, "reply")
            return
        }

        if (!attachSingleCard) {
            // Without an attached single card there is nowhere to show the dialog in place, so the
            // replies page is opened instead.
            layout.context.startActivity(DeepLinkIntentFactory.createIntent(layout.context, "notes/${note.id}/replies"))
            return
        }

        val inflater: LayoutInflater = layout.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null root because the `AlertDialog` becomes its parent through
        // `setView`.
        val contentRootView = inflater.inflate(R.layout.dialog_add_reply, null) as ViewGroup
        val editView = contentRootView.findViewById<View>(R.id.reply) as TextInputEditText
        if (toUser != null) {
            // The hint is the `format_hint_reply` string followed directly by the target user's
            // name; without a target it is the plain `action_reply` label.
            editView.hint = layout.context.getString(R.string.format_hint_reply) + toUser.name
        } else {
            editView.hint = layout.context.getString(R.string.action_reply)
        }

        val dialogBuilder = layout.context.createAlertBuilder()
        // The dialog is not cancelable, so only the two buttons close it. Cancel clears the typed
        // text. The reply button re-reads the count from the note and dismisses.
        dialogBuilder.setView(contentRootView)
                .setCancelable(false)
                .setNegativeButton(layout.context.getString(R.string.action_cancel)) { _, _ ->
                    editView.text = null
                }
                .setPositiveButton(layout.context.getString(R.string.action_reply)) { dialog, _ ->
                    updateReplyStatus(layout, note)
                    dialog.dismiss()
                }
                .create()

        dialogBuilder.show()
        // The keyboard is requested after `show()` so the edit view is already on screen.
        ViewUtils.showKeyboard(editView)
    }

    /**
     * Sets the main colour on the text, counters and icons (icons via a colour filter) and the
     * meta colour on the date only. It looks views up in `containerView` and assumes each of these
     * ids exists there.
     */
    private fun applyTheme(textColor: Int, metaColor: Int) {
        containerView.findViewById<TextView>(ViewIds.annotation_date)
                .setTextColor(metaColor)
        containerView.findViewById<TextView>(ViewIds.annotation_text)
                .setTextColor(textColor)

        containerView.findViewById<TextView>(ViewIds.reply_count)
                .setTextColor(textColor)
        containerView.findViewById<ImageView>(ViewIds.reply_btn)
                .setColorFilter(textColor)

        containerView.findViewById<TextView>(ViewIds.like_count)
                .setTextColor(textColor)
        containerView.findViewById<ImageView>(ViewIds.like_btn)
                .setColorFilter(textColor)
    }
}
