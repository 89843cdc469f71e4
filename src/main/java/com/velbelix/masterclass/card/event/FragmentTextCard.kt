/*
 * Binds an event's optional text block into a single TextView: bind sets the content, then the
 * alignment, then a theme text appearance with a matching color. A missing text block gives null
 * content, start alignment and the body style.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.TextBlock
import com.velbelix.masterclass.theme.ThemeColors

/**
 * 文字卡片
 * - 字段：text（为空时按默认样式显示空文字）
 *      - alignment 对齐布局方式 - textAlignment
 *      - textStyle 字体样式 - textAppearance
 *      - content 文字内容 - text
 */
class FragmentTextCard constructor(parent: ViewGroup, holder: CardHolder<Event>?) :
    EventCard(parent, holder) {

    override fun layoutResId(): Int {
        return R.layout.card_text_fragment
    }

    /**
     * Only "end" and "center" are recognised; null or any other string falls back to start
     * alignment, so "left" gives TEXT_ALIGNMENT_TEXT_START.
     */
    private fun updateTextAlignment(view: TextView, alignment: String?) {
        val textAlignment = when (alignment) {
            "end" -> View.TEXT_ALIGNMENT_TEXT_END
            "center" -> View.TEXT_ALIGNMENT_CENTER
            else -> View.TEXT_ALIGNMENT_TEXT_START
        }
        view.textAlignment = textAlignment
    }

    private fun updateTextStyle(view: TextView, style: String? = null) {
        // "title", "subtitle" and "subtitle1" all map to the same appearance, so only subtitle1
        // and subtitle2 differ; null or unknown values use body2.
        val computedStyle = when (style) {
            "title" -> R.attr.textAppearanceSubtitle1
            "subtitle" -> R.attr.textAppearanceSubtitle1
            "subtitle1" -> R.attr.textAppearanceSubtitle1
            "subtitle2" -> R.attr.textAppearanceSubtitle2
            else -> R.attr.textAppearanceBody2
        }
        ThemeColors.instance.applyTextAppearance(view, computedStyle)
        // The color follows the chosen appearance, not the raw string: body2 text gets gray40 and
        // every subtitle style gets gray100.
        val color = if (computedStyle == R.attr.textAppearanceBody2) {
            ThemeColors.instance.resolveColor(view.context, R.attr.gray40)
        } else {
            ThemeColors.instance.resolveColor(view.context, R.attr.gray100)
        }
        view.setTextColor(color)
    }

    override fun bind(view: View, event: Event, position: Int) {
        val text: TextBlock? = event.text
        view.findViewById<TextView>(ViewIds.text).text = text?.content
        updateTextAlignment(view.findViewById(ViewIds.text), text?.alignment)
        updateTextStyle(view.findViewById(ViewIds.text), text?.textStyle)
    }
}
