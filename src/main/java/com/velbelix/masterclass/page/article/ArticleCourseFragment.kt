/*
 * Switches one list between two adapters for a course: the lesson adapter (intro, lecture and
 * lessons) and the player adapter, which is shown while a lesson plays in the video view above.
 * Both adapters are built from the event in the activity's ArticleViewModel and report taps
 * through onEvent. queryEvent tells them which lesson plays and which tab is selected. The list's
 * current adapter is the state that back handling checks, so play and onBackPressed must keep the
 * adapter, the player's visibility and playing in step.
 */
package com.velbelix.masterclass.page.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.model.TextBlock
import com.velbelix.masterclass.page.article.course.CourseLessonAdapter
import com.velbelix.masterclass.page.article.course.CourseLessonDecoration
import com.velbelix.masterclass.page.article.course.CoursePlayerAdapter
import com.velbelix.masterclass.page.article.course.CourseTab

/**
 * A video course: its cover, the intro and lessons tabs; a lesson played shows the player above
 * its intro and the next lessons (the lesson the intent's sectionKey names plays at once). Back
 * returns from the player to the lessons.
 */
class ArticleCourseFragment : Fragment(), CardEventListener<Renderable>, BackPressHandler {

    private lateinit var list: RecyclerView
    private lateinit var player: JzvdStd
    private lateinit var lessonAdapter: CourseLessonAdapter
    private lateinit var playerAdapter: CoursePlayerAdapter
    private lateinit var event: Event
    /**
     * The lesson in the player; it is null while the lesson list is shown.
     */
    private var playing: MediaPlaylistItem? = null
    /**
     * The chosen tab starts on the playlist, and cards read it back through queryEvent.
     */
    private var selection = Event("tab", style = CourseTab.Playlist.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_article_course, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needs the event the activity has loaded; with none, nothing is set up and the view stays
        // empty.
        event = ViewModelProvider(requireActivity()).get(ArticleViewModel::class.java).event ?: return
        val lessons = event.toEpisodeVideoItems()
        // The intro holds one text card with the article summary, or is empty when there is no
        // summary.
        val intro = listOfNotNull(event.article?.summary?.let { Event("text", text = TextBlock(content = it)) })
        lessonAdapter = CourseLessonAdapter(event, intro.toMutableList(), lessons, this)
        // The lecture card reuses the course's id, docId and article under the type "lecture".
        lessonAdapter.updateLecture(Event("lecture", event.id, docId = event.docId, article = event.article))
        playerAdapter = CoursePlayerAdapter(event, lessons, this)
        player = view.findViewById(R.id.video_player)
        list = view.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.addItemDecoration(CourseLessonDecoration(requireContext()))
        list.adapter = lessonAdapter
        // A sectionKey in the intent opens straight into the player for the lesson with that key;
        // if no lesson matches, the lesson list stays.
        activity?.intent?.getStringExtra("sectionKey")?.let { key ->
            lessons.firstOrNull { it.key == key }?.let { play(it) }
        }
    }

    /**
     * Marks the lesson as playing, shows the player, loads the lesson's key as the video with its
     * title and starts it through the start button. It then refreshes the player adapter's intro
     * and notes for this lesson before swapping the list to that adapter.
     */
    private fun play(item: MediaPlaylistItem) {
        playing = item
        player.visibility = View.VISIBLE
        player.setUp(item.key, item.title)
        player.startButton.performClick()
        playerAdapter.updateLessonIntro(Event("lesson_intro", docId = event.docId, article = event.article,
            text = TextBlock(title = item.title, content = item.desc)))
        playerAdapter.updateNotesEvent()
        list.adapter = playerAdapter
    }

    /**
     * Back is taken only while the player adapter is shown: it releases every video, hides the
     * player and returns to the lessons. Otherwise it returns false so the activity handles back
     * itself.
     */
    override fun onBackPressed(): Boolean {
        if (list.adapter != playerAdapter) return false
        Jzvd.releaseAllVideos()
        player.visibility = View.GONE
        playing = null
        list.adapter = lessonAdapter
        return true
    }

    override fun onEvent(event: String, model: Renderable) {
        when (event) {
            "playVideo" -> play(model as MediaPlaylistItem)
            "selectionChanged" -> {
                // The whole lesson adapter is redrawn so its cards can read the new tab through
                // queryEvent.
                selection = model as Event
                lessonAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun queryEvent(event: String): Renderable? = when (event) {
        "playVideo" -> playing
        "selectionChanged" -> selection
        else -> null
    }
}
