/*
 * Shows a text prompt whose alignment, text appearance and optional title come from the event.
 * bind has two paths. Events typed "prompt" use normalText with start alignment and the default
 * style, then return early. All other events read the nested event.text object. updateTextStyle
 * maps a style name onto a theme text appearance.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.theme.ThemeColors

class PromptCard(
  parent: ViewGroup,
  holder: CardHolder<Event>?) : EventCard(parent, holder) {
  override fun layoutResId(): Int = R.layout.card_prompt

  /**
   * "subtitle" and "subtitle1" both give Subtitle1, and "body" and "body2" give Body2. Null or any
   * other name, such as "caption", gives Subtitle2.
   */
  private fun updateTextStyle(view: View, style: String? = null) {
    view.findViewById<TextView>(ViewIds.prompt_text).apply {
      ThemeColors.instance.applyTextAppearance(this, when (style) {
        "subtitle" -> R.attr.textAppearanceSubtitle1
        "body" -> R.attr.textAppearanceBody2
        "subtitle1" -> R.attr.textAppearanceSubtitle1
        "body2" -> R.attr.textAppearanceBody2
        else -> R.attr.textAppearanceSubtitle2
      })
    }
  }

  override fun bind(view: View, event: Event, position: Int) {
    if (event.type == "prompt") {
      view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
      view.findViewById<TextView>(ViewIds.prompt_text).let {
        it.text = event.normalText
      }
      updateTextStyle(view)
      return
    }

    // A null text object yields start alignment, null prompt text and the default style.
    event.text.also { it ->
      view.textAlignment = when (it?.alignment) {
        "center" -> View.TEXT_ALIGNMENT_CENTER
        "end" -> View.TEXT_ALIGNMENT_TEXT_END
        else -> View.TEXT_ALIGNMENT_TEXT_START
      }
      view.findViewById<TextView>(ViewIds.prompt_text).let { textView ->
        textView.text = it?.text
      }
      updateTextStyle(view, it?.textStyle)
      view.findViewById<TextView>(ViewIds.title).let { textView ->
        textView.visibility = (!it?.title.isNullOrBlank()).toVisibility()
        textView.text = it?.title
      }
    }
  }
}
