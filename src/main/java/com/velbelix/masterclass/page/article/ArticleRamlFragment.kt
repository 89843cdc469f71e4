/*
 * Shows the article text as cards, paged 20 at a time from an ArticleDetailSource factory built
 * from the loaded event and its notes. A GestureDetector fed from the list's touch stream turns
 * long presses into marks and taps into link, note or clear actions. It never consumes the
 * touches, so scrolling and card clicks still work. Card events drive one AudioPlayback, record
 * the playing video, open image previews and switch a one-language view by hiding elements in the
 * factory. At most one view is marked at a time; clearMark undoes the mark, and back presses try
 * it first.
 */
package com.velbelix.masterclass.page.article

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.page.article.audio.AudioPlayback
import com.velbelix.masterclass.page.article.raml.ArticleCardAdapter
import com.velbelix.masterclass.page.article.raml.ArticleDetailSource
import com.velbelix.masterclass.page.article.raml.ArticleItemDecoration
import com.velbelix.masterclass.page.fragment.FragmentDetailActivity
import com.velbelix.masterclass.page.note.offerMarkNote
import com.velbelix.masterclass.raml.mark.Markable
import com.velbelix.masterclass.raml.model.HElement

/**
 * The article's text: its cards from ArticleDetailSource. A long press marks the sentence (or
 * image) under it and hands the mark to the source as highlights; a tap follows a link or opens
 * the note under it, or clears the mark.
 */
class ArticleRamlFragment : Fragment(), CardEventListener<Renderable>, BackPressHandler {

    /**
     * Public and set in onViewCreated; reading it before then throws, because it is lateinit.
     */
    lateinit var factory: ArticleDetailSource.Factory
    private lateinit var adapter: ArticleCardAdapter
    private val audio = AudioPlayback()
    /**
     * The audio element now playing, which cards compare against through queryEvent; it is null
     * when nothing plays.
     */
    private var playingAudio: HElement? = null
    /**
     * The last video element started, reported to cards through queryEvent.
     */
    private var playingVideo: HElement? = null
    /**
     * The view holding the current mark; null means nothing is marked.
     */
    private var markedView: Markable? = null
    /**
     * True while the language filter hides elements.
     */
    private var oneLanguage = false
    /**
     * Looked up on each read, so it always gives the activity-scoped model but must not be read
     * before the fragment is attached.
     */
    private val viewModel get() = ViewModelProvider(requireActivity()).get(ArticleViewModel::class.java)

    /**
     * The highlights of the current mark, and whether a note may be made on them.
     */
    var markedHighlights: List<Highlight> = emptyList()
        private set
    var enableToCreate = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_article_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val event = viewModel.event ?: return
        factory = ArticleDetailSource.Factory(event)
        factory.onNotesLoaded(event.notes.orEmpty())
        adapter = ArticleCardAdapter(this)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.addItemDecoration(ArticleItemDecoration(requireContext()))
        list.adapter = adapter
        val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean = onTap(list, e)
            override fun onLongPress(e: MotionEvent) = onMark(list, e)
        })
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Returning false never intercepts, so the detector only observes touches that the
                // list and its cards still handle.
                gestures.onTouchEvent(e)
                return false
            }
        })
        factory.toLiveData(20).observe(viewLifecycleOwner) { adapter.submitList(it) }
    }

    /**
     * Finds the card under the touch that carries a Markable tag and converts the raw screen point
     * into that view's own coordinates. For example, a touch at rawX 300 over a view whose left
     * edge is at screen x 100 gives x 200. Returns null when no card or no markable is there.
     */
    private fun markableAt(list: RecyclerView, e: MotionEvent): Pair<Markable, FloatArray>? {
        val child = list.findChildViewUnder(e.x, e.y) ?: return null
        val markable = child.getTag(R.id.markable) as? Markable ?: return null
        val location = IntArray(2)
        markable.view().getLocationOnScreen(location)
        return markable to floatArrayOf(e.rawX - location[0], e.rawY - location[1])
    }

    private fun onMark(list: RecyclerView, e: MotionEvent) {
        val (markable, point) = markableAt(list, e) ?: return
        // The old mark is cleared first so at most one view is marked; if the new mark cannot be
        // made, nothing stays marked.
        clearMark()
        val mark = markable.createMark(null, point[0], point[1]) ?: return
        markedView = markable
        markedHighlights = factory.marksToHighlights(listOf(mark))
        // A note is offered only when the factory allows one for these highlights; otherwise the
        // mark stays without an offer.
        enableToCreate = factory.enableToCreate(requireContext(), markedHighlights)
        if (enableToCreate) offerMarkNote(list, viewModel.docId, markedHighlights, factory)
    }

    private fun onTap(list: RecyclerView, e: MotionEvent): Boolean {
        // A tap while something is marked only clears the mark and returns true, which ends the
        // tap there.
        if (clearMark()) return true
        val (markable, point) = markableAt(list, e) ?: return false
        // Clickable views handle their own taps, so the tap is left to them.
        if (markable.view().isClickable) return false
        // A link under the point wins over a note at the same point.
        markable.queryLink(point[0], point[1])?.let {
            DeepLinkIntentFactory(it).open(requireContext())
            return true
        }
        markable.queryNote(point[0], point[1])?.let {
            startActivity(DeepLinkIntentFactory.noteIntent(requireContext(), it.id))
            return true
        }
        return false
    }

    private fun clearMark(): Boolean {
        val marked = markedView ?: return false
        marked.clearMark()
        markedView = null
        markedHighlights = emptyList()
        enableToCreate = false
        return true
    }

    /**
     * Back first removes a mark; with no mark it returns false so the activity goes on.
     */
    override fun onBackPressed(): Boolean = clearMark()

    override fun onEvent(event: String, model: Renderable) {
        when (event) {
            "playAudio" -> {
                val element = model as HElement
                // Tapping the playing element again stops it, and any other element replaces the
                // current audio. The full redraw lets every card update its playing state.
                if (playingAudio?.isSameItem(element) == true) {
                    audio.stop()
                    playingAudio = null
                } else {
                    audio.play(element.media?.source)
                    playingAudio = element
                }
                adapter.notifyDataSetChanged()
            }
            "playVideo" -> {
                // Starting a video stops the article audio so the two do not play together.
                audio.stop()
                playingAudio = null
                playingVideo = model as HElement
            }
            "previewImage" -> FragmentDetailActivity.launch(requireActivity(), model as HElement, viewModel.docId, model.notes.firstOrNull(), articleShowType = 3)
            "languageMode" -> {
                // The first toggle hides every element whose text has a character in
                // U+4E00..U+9FFF. It also hides elements with no text, because a null any() result
                // is not false. The next toggle shows all elements again.
                oneLanguage = !oneLanguage
                if (oneLanguage) {
                    factory.hideElements { element, _ -> element.text?.text?.any { it in '\u4e00'..'\u9fff' } != false }
                } else {
                    factory.showAllElements()
                }
            }
        }
    }

    override fun queryEvent(event: String): Renderable? = when (event) {
        "playAudio" -> playingAudio
        "playVideo" -> playingVideo
        else -> null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        audio.stop()
    }
}
