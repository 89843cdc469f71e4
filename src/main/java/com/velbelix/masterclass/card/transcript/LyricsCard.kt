/*
 * Renders one timed lyrics line as a card, putting the item's start time into the meta view and
 * its text into a MarkableTextView. The constructor runs once per card and stores the markable
 * view as a tag on the container. After that, bind can be called repeatedly and refreshes the
 * position, time and text each time.
 */
package com.velbelix.masterclass.card.transcript

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Lyrics
import com.velbelix.masterclass.raml.ui.MarkableTextView
import com.velbelix.masterclass.util.DateFormatter

@Keep
class LyricsCard(parent: ViewGroup,
                 holder: CardHolder<Lyrics.Item>?)
    : Card<Lyrics.Item>(parent, holder) {

    init {
        containerView.findViewById<MarkableTextView>(R.id.text).run {
            // Stored under R.id.markable so the text view can be reached from the container by tag
            // instead of a view search.
            containerView.setTag(R.id.markable, this)
        }
    }

    override fun layoutResId() = R.layout.card_lyrics_item

    override fun bind(view: View, model: Lyrics.Item, position: Int) {
        super.bind(view, model, position)

        view.findViewById<MarkableTextView>(R.id.text).run {
            // Set on every bind, since the same view can be bound again for a different position.
            this.position = position
        }

        view.findViewById<TextView>(R.id.meta).run {
            text = DateFormatter.formatTime(model.start)
        }

        view.findViewById<MarkableTextView>(R.id.text).run {
            text = model.text
        }
    }
}
