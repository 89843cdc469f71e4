/*
 * Fills a card for an event's note with up to three parts: annotation text, the first annotation
 * image and the first annotation video. Each part is shown or hidden according to whether the
 * annotation has that content. The text is taken from formatted raml when present, otherwise from
 * plain text. Tapping the card or the text opens the note through a deep link, and the event must
 * carry a note because bind asserts it.
 */
package com.velbelix.masterclass.card.event

import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.JzvdStd
import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.util.UserBindingUtils

/**
 * Card showing a note's annotation text, first image and first video.
 */
class NoteAttachmentAnnotationCard(
    parent: ViewGroup,
    holder: CardEventListener<Event>?
) : Card<Event>(parent, holder) {
    override fun layoutResId(): Int {
        return R.layout.card_annotation_attachment
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // Throws if the event has no note, so this card must only be bound to note events.
        val note = event.note!!
        val container = view as ViewGroup
        val context = container.context

        // Shared by the card and text click handlers, so both open the same note by its id.
        val openDetail = {
            container.context.let {
                val intent = DeepLinkIntentFactory.noteIntent(it, note.id)
                it.startActivity(intent)
            }
        }
        container.onClick { openDetail() }
        // Raml wins over plain text: with raml empty and text "hi", the result is "hi"; with no
        // annotation or both empty it stays null.
        var annotationContent: CharSequence? = null
        if (note.annotation != null) {
            if (!note.annotation?.raml.isNullOrEmpty()) {
                annotationContent = HElement.formatRamlToText(note.annotation!!.raml)
            } else if (!note.annotation?.text.isNullOrEmpty()) {
                annotationContent = note.annotation!!.text
            }
        }

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "annotation text is $annotationContent")
        }

        // Also catches raml that formats to an empty sequence, hiding the text view rather than
        // showing a blank line.
        if (annotationContent.isNullOrEmpty()) {
            val annotationTextView = container.findViewById<TextView>(R.id.annotation_text)
            annotationTextView.visibility = View.GONE
        } else {
            // Text with an image beside it uses the caption appearance; text alone uses body
            // style.
            val isImage = note.annotation?.images.isNullOrEmpty().not()
            when (isImage) {
                false ->
                    ThemeColors.instance.applyTextAppearance(
                        container.findViewById(R.id.annotation_text),
                        R.attr.textAppearanceBody2
                    )
                true ->
                    ThemeColors.instance.applyTextAppearance(
                        container.findViewById(R.id.annotation_text),
                        R.attr.textAppearanceCaption1
                    )
            }

            // Lets links inside the formatted annotation respond to taps, while taps elsewhere on
            // the text still open the note.
            container.findViewById<TextView>(R.id.annotation_text).movementMethod =
                LinkMovementMethod.getInstance()
            container.findViewById<TextView>(R.id.annotation_text).onClick { openDetail() }

            val annotationTextView = container.findViewById<TextView>(R.id.annotation_text)
            annotationTextView.visibility = View.VISIBLE
            annotationTextView.text = annotationContent
        }

        // Both branches set visibility explicitly, so a view shown for one note does not stay
        // visible when the same view is bound again.
        if (note.annotation?.images.isNullOrEmpty()) {
            val annotationImageView = container.findViewById<ImageView>(R.id.annotation_image)
            annotationImageView.visibility = View.GONE
        } else {

            val annotationImageView = container.findViewById<ImageView>(R.id.annotation_image)
            annotationImageView.visibility = View.VISIBLE
            // Only the first image's url is loaded; any others are ignored.
            Glide.with(container).load(note.annotation!!.images.first().url)
                .into(container.findViewById(R.id.annotation_image))
        }

        if (note.annotation?.videos.isNullOrEmpty()) {
            val annotationVideoView = container.findViewById<FrameLayout>(R.id.annotation_video)
            annotationVideoView.visibility = View.GONE
        } else {
            container.findViewById<FrameLayout>(R.id.annotation_video).visibility = View.VISIBLE
            // Only the first video is set up, with no title passed.
            container.findViewById<JzvdStd>(R.id.annotation_video)
                .setUp(note.annotation!!.videos.first().url, null)
        }

        // Runs after all child views are configured.
        ThemeColors.instance.applyTo(context)

        UserBindingUtils.bindLikeAction(container, note)
    }
}
