/*
 * Card that runs the base event binding first, then writes a sentence about the event user's total
 * read words and marked words into the user_mark_info TextView.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.appendText
import com.velbelix.masterclass.util.formatNumber

class UserProfileMarkCard(parent: ViewGroup, holder: CardHolder<Event>?)
  : EventCard(parent, holder) {
  /**
   * The bind method below looks up ViewIds.user_mark_info inside this layout.
   */
  override fun layoutResId() = R.layout.card_user_profile_mark

  override fun bind(view: View, event: Event, position: Int) {
    super.bind(view, event, position)

    // When userNoteInfo or its user is null, nothing below runs, so the mark TextView keeps
    // whatever text it already had.
    event.userNoteInfo?.user?.also {
      val nameBuilder = SpannableStringBuilder()
      // Kept in a named variable because the nested also blocks shadow it.
      val user = it
      it.desc?.also {
        nameBuilder.appendText(view.context, it, true)
      }
      it.intro?.also {
        nameBuilder.appendText(view.context, " · " + it)
      }
      val markBuilder = SpannableStringBuilder()
      markBuilder.appendText(view.context, "一共阅读了 ")
      // The two totals are the only numbers in the sentence, each formatted with a space argument
      // and appended with the true flag.
      markBuilder.appendText(view.context, user.totalReadWord.formatNumber(" "), true)
      markBuilder.appendText(view.context, " 字，其中马克了 ")
      markBuilder.appendText(view.context, user.totalMarkWord.formatNumber(" "), true)
      markBuilder.appendText(view.context, " 字")
      view.findViewById<TextView>(ViewIds.user_mark_info).text = markBuilder
    }
  }
}
