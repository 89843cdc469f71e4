/*
 * Renders an article's audio element as a card showing a title, a duration and a play/pause
 * button. Both the button icon and the click go through the holder's "playAudio" event, so the
 * holder decides which item counts as playing.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.Keep

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.util.DateFormatter
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Keep
class ArticleAudioCard(parent: ViewGroup, holder: CardHolder<HElement>?) :
  ArticleCard(parent, holder) {

  /**
   * Seconds are scaled to milliseconds before formatting, so 90 becomes 90000. A null duration
   * shows "--:--".
   */
  private fun formatSeconds(seconds: Long?): String = seconds?.let{
    DateFormatter.formatTime(it * 1000L)
  } ?: "--:--"

  override fun bind(view: View, model: HElement, position: Int) {
    view.findViewById<TextView>(R.id.title).text =
      if(model.media?.title.isNullOrEmpty())
        // Falls back to the generic audio label when the media is missing or its title is null or
        // empty.
        view.context.getString(R.string.tag_audio)
      else model.media!!.title
    if (model.media?.title.isNullOrEmpty()) {
      view.findViewById<TextView>(R.id.title).text = view.context.getString(R.string.tag_audio)
    }

    view.findViewById<TextView>(R.id.meta).text = formatSeconds(model.media?.duration)
    // Show the pause icon while this element is the one being played
    view.findViewById<FloatingActionButton>(R.id.play_btn).setImageResource(
      if( holder?.queryEvent("playAudio")?.isSameItem(model) == true) R.drawable.ic_pause_24px else R.drawable.ic_play_arrow_24px
    )
    view.findViewById<FloatingActionButton>(R.id.play_btn).setOnClickListener {
      // With no holder, the click does nothing.
      holder?.onEvent("playAudio",model)
      }
    }

  override fun layoutResId(): Int = R.layout.article_audio_item
}
