/*
 * Renders one paragraph element into a MarkableTextView. The line type picks the text appearance,
 * and a blockquote makes the text italic with doubled left padding. spannedText layers links, bold
 * and italic, note highlights and a list bullet. The view also receives the position, the
 * paragraph id and the notes, and an ArticleNoteBinder is added to the card.
 */
package com.velbelix.masterclass.page.article.raml

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.BulletSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.raml.model.ITags
import com.velbelix.masterclass.raml.model.TextlineType
import com.velbelix.masterclass.raml.span.LinkSpan
import com.velbelix.masterclass.raml.ui.MarkableTextView
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.isHighlighted
import com.velbelix.masterclass.util.setSpan

/**
 * A paragraph: its text with links and emphasis, the ranges its notes mark, and the notes under it.
 * Headlines, quotes and list items are set apart.
 */
class ArticleTextCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {

    override fun layoutResId() = R.layout.article_text_item

    init {
        addBinders(ArticleNoteBinder())
        // Stores the text view as the container's tag under R.id.markable, so it can be fetched
        // from the container by that key.
        containerView.setTag(R.id.markable, containerView.findViewById<MarkableTextView>(R.id.text))
    }

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        val textView = view.findViewById<MarkableTextView>(R.id.text)
        // A missing text or line type falls to body text.
        val appearance = when (model.text?.linetype) {
            TextlineType.h1 -> R.attr.textAppearanceHeadline5
            TextlineType.h2 -> R.attr.textAppearanceHeadline6
            TextlineType.h3 -> R.attr.textAppearanceSubtitle1
            null -> R.attr.textAppearanceBody1
        }
        ThemeColors.instance.applyTextAppearance(textView, appearance)
        val quote = model.blockquote != null
        textView.setTypeface(null, if (quote) Typeface.ITALIC else Typeface.NORMAL)
        val margin = ThemeColors.instance.attrDimension(view.context, R.attr.marginGrid)
        // Example: with a marginGrid of 16, a quote gets 32 on the left and 16 on the right; other
        // paragraphs get 16 on both sides.
        textView.setPadding(if (quote) margin * 2 else margin, 0, margin, 0)
        textView.position = position
        textView.pid = model.id
        textView.notes = model.notes
        textView.text = spannedText(view.context, model)
    }

    private fun spannedText(context: Context, model: HElement): CharSequence {
        val text = model.text?.text ?: ""
        val spannable = SpannableString(text)
        model.text?.markups?.forEach {
            // Markup offsets are clamped into the text, with end never below start, so a bad range
            // gives a shortened or empty span instead of an exception. Example: start 5 and end 99
            // on 20 characters spans 5 to 20; a start of 30 spans 20 to 20.
            val start = it.start.coerceIn(0, text.length)
            val end = it.end.coerceIn(start, text.length)
            val span = when (it.tag) {
                // A link without an href gets no span.
                ITags.a -> it.href?.let { url -> LinkSpan(url, ThemeColors.instance.resolveColor(context, R.attr.colorThemeQingmang)) }
                ITags.strong, ITags.b -> StyleSpan(Typeface.BOLD)
                ITags.em, ITags.i -> StyleSpan(Typeface.ITALIC)
                else -> null
            }
            span?.let { s -> spannable.setSpan(s, start, end) }
        }
        model.notes.forEach { note ->
            val color = ThemeColors.instance.resolveColor(context, if (note.isHighlighted()) R.attr.colorQingmangLight else R.attr.gray7)
            // A note may mark ranges in several paragraphs; only marks whose id matches this
            // paragraph's id are drawn here, clamped like the markup.
            note.marks.filter { it.id == model.id }.forEach {
                val start = it.start.coerceIn(0, text.length)
                spannable.setSpan(BackgroundColorSpan(color), start, it.end.coerceIn(start, text.length))
            }
        }
        if (model.li?.hasValue() == true) {
            spannable.setSpan(BulletSpan(), 0, text.length)
        }
        return spannable
    }
}
