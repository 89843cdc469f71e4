/*
 * Shows a note card in the Light style with no event holder, giving its annotation view the
 * theme's marginGrid as left and right padding and showing only the notes whose adjustPid matches
 * the section id it was built with.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.NoteCardStyle
import com.velbelix.masterclass.card.event.NoteInlineCard
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.theme.ThemeColors

class NoteFullbleedCard(
  parent: ViewGroup,
  private val currentPid: String
) : NoteInlineCard(
  parent, null, style = NoteCardStyle.Light
) {

  override fun createAnnotationView(container: ViewGroup): View {
    // 调整左右边距
    return super.createAnnotationView(container).also { view ->
      val margin = ThemeColors.instance.attrDimension(
        view.context, R.attr.marginGrid
      )
      // Only left and right padding change, and top and bottom keep the values from the parent
      // class.
      view.setPadding(
        margin, view.paddingTop, margin, view.paddingBottom
      )
    }
  }

  override fun filterAnnotationNotes(note: Note): List<Note> {
    // 过滤出属于当前小节的笔记
    return super.filterAnnotationNotes(note).filter {
      // The parent's filtering runs first and this narrows its result, so an empty list stays
      // empty.
      it.adjustPid == currentPid
    }
  }

}
