/*
 * Builds the audio article page from the event held by the activity's ArticleViewModel. The notes,
 * sorted by start time, go to an AudioCardSource factory, whose pages of 20 feed an
 * AudioCardAdapter in a vertical list. A floating button switches one AudioPlayback between
 * playing the article's audio url and stopped, and its icon follows the playback's url. The
 * playback is stopped in onDestroyView, so the audio ends with the page's view.
 */
package com.velbelix.masterclass.page.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.page.article.audio.AudioCardAdapter
import com.velbelix.masterclass.page.article.audio.AudioCardSource
import com.velbelix.masterclass.page.article.audio.AudioPlayback

/**
 * An audio article: its header, intro, timed notes and footer, with a button that plays the audio.
 */
class ArticleAudioFragment : Fragment(), CardEventListener<Event> {

    /**
     * The player is held by the fragment rather than the view, and onDestroyView stops it.
     */
    private val audio = AudioPlayback()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_article_audio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no loaded event the page stays empty; ArticleObserver adds this fragment only after
        // a successful load.
        val event = ViewModelProvider(requireActivity()).get(ArticleViewModel::class.java).event ?: return
        val factory = AudioCardSource.Factory(event)
        // Notes are ordered earliest start first, so starts 30, 5 and 12 become 5, 12, 30; null
        // notes give an empty list.
        factory.onNotesLoaded(event.notes.orEmpty().sortedBy { it.start })
        val adapter = AudioCardAdapter(this)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        factory.toLiveData(20).observe(viewLifecycleOwner) { adapter.submitList(it) }

        val play = view.findViewById<FloatingActionButton>(R.id.play_btn)
        play.setOnClickListener {
            // A null url means stopped, so one tap starts the audio and the next stops it. If the
            // article has no audio url, play only stops, the url stays null and the icon stays on
            // play.
            if (audio.url == null) audio.play(event.article?.audioUrl) else audio.stop()
            play.setImageResource(if (audio.url == null) R.drawable.ic_play_arrow_24px else R.drawable.ic_pause_24px)
        }
    }

    /**
     * Card events are ignored, and no card is reported as active.
     */
    override fun onEvent(event: String, model: Event) {}

    override fun queryEvent(event: String): Event? = null

    override fun onDestroyView() {
        super.onDestroyView()
        audio.stop()
    }
}
