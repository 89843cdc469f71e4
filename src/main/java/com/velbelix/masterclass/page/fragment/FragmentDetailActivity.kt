/*
 * Shows one article fragment, either an image with pan and zoom or the joined text of quote
 * highlights, with a bottom bar listing who marked it and a link to its article. Data arrives as
 * intent extras written by createIntent. onCreate either fetches the note's event by id or turns
 * the passed element into a highlight, then calls bindFragment, bindReference and bindMarks. The
 * fields highlights, articleEvent and relativeNote are shared by these binders and by the share
 * and mark handlers. Two coroutines on Pool.UI may update relativeNote in either order, and each
 * one rebinds the marks afterwards.
 */
package com.velbelix.masterclass.page.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureFrameLayout
import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.card.event.NoteInlineCard
import com.velbelix.masterclass.config.isBottomBarEnabled
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.page.article.ArticleActivity
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.share.ShareManager
import com.velbelix.masterclass.util.afterClose
import com.velbelix.masterclass.util.afterLaunch
import com.velbelix.masterclass.util.isSpecialLaunch
import com.velbelix.masterclass.util.prepareLaunch
import com.velbelix.masterclass.util.toVisibility
import com.google.gson.Gson
import core.app.base.service.AnnotationService

import kotlinx.android.synthetic.main.fragment_detail_activity.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick

import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.util.UserBindingUtils

/**
 * Shows a single article fragment (an image or quotes) together with its marks.
 */
class FragmentDetailActivity : AppCompatActivity(), AnkoLogger {

  /**
   * Set from the fetched event or from the passed element. Read by bindFragment, by the share menu
   * and by the mark button's submit call.
   */
  private var highlights: List<Highlight>? = null
  /**
   * Set only when the note.events request returns at least one event. Supplies the doc id, the
   * article title and the list info.
   */
  private var articleEvent: Event? = null
  /**
   * The note shown in the bottom bar. Its similar notes and count feed the mark text. When it is
   * non-null, sharing goes through the note instead of the image.
   */
  private var relativeNote: Note? = null

  /**
   * An extra of 0 counts as absent, so a note id of 0 can't be passed. It is also null when there
   * is no intent.
   */
  private val noteId: Long? by lazy {
    val id = intent?.getLongExtra("noteId", 0L)
    if (id == 0L) null else id
  }
  /**
   * -1 is the sentinel for a missing type.
   */
  private val noteType: Int? by lazy {
    val type = intent?.getIntExtra("noteType", -1)
    if (type == -1) null else type
  }
  /**
   * A missing or empty JSON extra yields null; otherwise the string is decoded with Gson.
   */
  private val element: HElement? by lazy {
    val json = intent?.getStringExtra("element")
    if (json.isNullOrEmpty()) null else Gson().fromJson(json, HElement::class.java)
  }
  /**
   * Unlike the other extras, a missing docId yields 0 rather than null, so the later `?: docId`
   * fallbacks receive 0.
   */
  private val docId: Long? by lazy {
    intent?.getLongExtra("docId", 0L)
  }

  /**
   * Defaults to 2 when the extra is missing, although createIntent always writes it with its own
   * default of 1. bindReference hides the link for 2, and the link finishes the page for 3.
   */
  private val articleShowType: Int
    get() = intent?.getIntExtra("articleShowType", 2) ?: 2

  /** Returns true when a press goes down outside the visible [v]. */
  private fun isTouchOnView(v: View, evt: MotionEvent): Boolean {
    // Only a DOWN action on a visible view can count. Hidden views and move or up actions return
    // false.
    if (v.visibility == View.VISIBLE && evt.action == MotionEvent.ACTION_DOWN) {
      val loc = IntArray(2)
      v.getLocationOnScreen(loc)
      // Screen location plus measured size are compared with the raw screen coordinates. Example:
      // a view at (0,100) measuring 300x200 covers x 0–299 and y 100–299, so a press at rawY 350
      // returns true.
      return !Rect(
        loc[0], loc[1], loc[0] + v.measuredWidth,
        loc[1] + v.measuredHeight
      ).contains(evt.rawX.toInt(), evt.rawY.toInt())
    }
    return false
  }

  companion object {
    /**
     * Starts the fragment detail page.
     * @param element to show
     * @param docId article doc id
     * @param noteId note to load the events and similar notes of
     */
    fun launch(
      context: Context,
      element: HElement? = null,
      docId: Long? = null,
      note: Note? = null,
      noteId: Long? = null,
      noteType: Int? = null,
      articleShowType: Int = 1
    ) {
      // The arguments are passed by position in createIntent's order, which puts note after
      // noteType, unlike launch.
      val intent = createIntent(context, element, docId, noteId, noteType, note, articleShowType)

      prepareLaunch(intent)
      context.startActivity(intent)
      // afterLaunch runs only for special launches, and only when the context is an Activity.
      if (isSpecialLaunch(intent) && context is Activity) {
        afterLaunch(context)
      }
    }

    /**
     * Starts the fragment detail page for a note.
     */
    fun launchByNoteId(
      context: Context,
      noteId: Long,
      noteType: Int,
      articleShowType: Int
    ) = launch(context, noteId = noteId, noteType = noteType, articleShowType = articleShowType)

    /** create activity intent with data  */
    fun createIntent(
      context: Context,
      element: HElement? = null,
      docId: Long? = null,
      noteId: Long? = null,
      noteType: Int? = null,
      note: Note? = null,
      articleShowType: Int = 1
    ): Intent = context.intentFor<FragmentDetailActivity>().apply {
      // Only non-null values are written, so the reading side's sentinels (0, -1, empty) stand for
      // missing ones. articleShowType is always written.
      if (element != null) {
        putExtra("element", Gson().toJson(element))
      }
      if (docId != null) {
        putExtra("docId", docId)
      }
      if (note != null) {
        // Read back in onCreate with getParcelableExtra.
        putExtra("note", note)
      }
      if (noteId != null) {
        putExtra("noteId", noteId)
      }
      if (noteType != null) {
        putExtra("noteType", noteType)
      }
      putExtra("articleShowType", articleShowType)
    }
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // afterClose runs after the default back handling, and only for special launches.
    if (isSpecialLaunch(intent)) afterClose(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate and setContentView to take effect. The other
    // theme is used only when no element was passed and noteType is 3.
    setTheme(if (element == null && noteType == 3) R.style.Theme_Frappuccino_Default else R.style.Theme_Frappuccino_Theme_Dark)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.fragment_detail_activity)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { onBackPressed() }

    supportActionBar?.setDisplayShowTitleEnabled(false)

    val markId = noteId
    if (markId != null) {
      val request = ApiRequest.Builder().apply {
        method = Method.GET
        path = "/v2/note.events"
        params = mapOf("note_ids" to markId.toString())
      }.build()
      val poolContext = PoolContext(this)
      GlobalScope.launch(Pool.UI) {
        try {
          // Only the first event is used. With none, nothing is bound, and stopLoading() without
          // an error shows nothing.
          val event = Pool.fetch<List<Event>>(poolContext, request).firstOrNull()
          if (event != null) {
            articleEvent = event
            highlights = event.highlights
            // The event's note replaces relativeNote but keeps any similar notes already fetched,
            // since the similar-notes request may finish first.
            relativeNote = event.note?.copy(similarNotes = relativeNote?.similarNotes.orEmpty())
            bindMarks()
            bindFragment()
            bindReference()
          }
          stopLoading()
        } catch (e: Exception) {
          // A failed fetch shows its message as a toast when the message is non-empty.
          stopLoading(e.message)
        }
      }
    } else if (element != null) {
      // No network call happens on this path. If the element yields no highlight, bindFragment
      // returns early and only the reference is bound.
      val highlight: Highlight? = element?.let(Highlight.Companion::fromElement)
      if (highlight != null) {
        this.highlights = listOf(highlight)
      }
      bindFragment()
      bindReference()
    }
    // The passed note overwrites relativeNote after either branch starts, and bindMarks(false)
    // shows this first state without animation.
    this.relativeNote = intent?.getParcelableExtra("note")
    bindMarks(false)
    // Similar notes are fetched only when a note id was passed.
    noteId?.let { id ->
      val request = ApiRequest.Builder().apply {
        method = Method.GET
        path = "/v2/note.similarNotes"
        params = mapOf("note_id" to id.toString())
      }.build()
      val poolContext = PoolContext(this)
      GlobalScope.launch(Pool.UI) {
        try {
          val similarNotes = Pool.fetch<List<Note>>(poolContext, request)
          // Until the note's event arrives, an empty note holds the similar notes.
          relativeNote = (relativeNote ?: Note()).copy(similarNotes = similarNotes)
          bindMarks()
        } catch (e: Exception) {
          stopLoading(e.message)
        }
      }
    }

    mark.onClick {
      // The button does nothing while the user's own note is shown.
      if (myNoteId != null) {
        return@onClick
      }
      // The doc id comes from the fetched event, else the extra. Success merges the returned note;
      // failure toasts the error.
      AnnotationService.instance.submit(articleEvent?.docId ?: docId, null, null, Caller<Note>(this@FragmentDetailActivity) { note, errorMsg ->
        if (note != null) mergeMyNote(note) else stopLoading(errorMsg)
      }, highlights.orEmpty())
    }
    content.setOnTouchListener { _, event ->
      // a press outside the shown image or quote closes the page
      if (isTouchOnView(image_container, event) || isTouchOnView(quote, event)) {
        onBackPressed()
      }
      false
    }

    // The bottom bar follows the configuration flag.
    app_bar_bottom.visibility = isBottomBarEnabled().toVisibility()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_fragment_detail, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      R.id.share -> {
        info { "start to share" }
        if (relativeNote == null) {
          // With no note, sharing is possible only for the first highlight's image; otherwise the
          // menu item does nothing.
          val image = highlights?.firstOrNull()?.element?.image
          if (image != null) {
            ShareManager.share(this, "image", "", imageUrl = image.source)
          }
        } else {
          // Both branches wrap relativeNote in an Event of type "note"; noteType 2 is shared as a
          // note event, and any other type as a mark event.
          if (relativeNote?.noteType == 2) {
            ShareManager.shareNoteEvent(
              this,
              Event(
                type = "note",
                note = relativeNote
              )
            )
          } else {
            ShareManager.shareMarkEvent(
              this,
              Event(
                type = "note",
                note = relativeNote
              )
            )
          }
        }
        return true
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
  }

  /** Makes [note] the shown note; the previous note and its similar notes become its similar notes. */
  private fun mergeMyNote(note: Note) {
    // Example: the current note A has count 3 and similar notes [B, C], so the list becomes [A',
    // B, C], where A' has no similar notes and a count of 0. A returned note with B's id removes B
    // and keeps the count at 3; any other id gives 4. With no current note the list stays empty,
    // the count is 1 and adjustNewAdded is false.
    val notes = arrayListOf<Note>()
    val oldCount = relativeNote?.count ?: 0
    relativeNote?.run {
      notes.addAll(similarNotes)
      notes.add(0, copy(similarNotes = emptyList(), count = 0))
    }
    // The new note never lists itself, nor counts twice when it was among them already.
    val newCount = oldCount + if (notes.removeAll { it.id == note.id }) 0 else 1
    relativeNote = note.copy(
      similarNotes = notes,
      count = newCount,
      adjustNewAdded = notes.size > 0
    )
    // true starts the mark icon's animation.
    bindMarks(true)
  }

  /** Shows [error] as a toast when there is one. */
  private fun stopLoading(error: String? = null) {
    // A null or empty error means success, so no toast is shown.
    if (error.isNullOrEmpty()) {
      return
    }
    val toast = Toast.makeText(this, error, Toast.LENGTH_SHORT)
    toast.show()
  }

  override fun onResume() {
    super.onResume()
    trackResume()
  }

  private fun bindFragment() {
    val highlights = highlights
    if (highlights.isNullOrEmpty()) {
      return
    }
    // ensure element
    highlights.forEach {
      // Every highlight needs an element before the quote text below can be gathered from all of
      // them.
      if (it.element == null) {
        it.parseContentToElement()
      }
    }

    // bind to view
    // 1. fetch type
    val firstHighlight: Highlight = highlights.first()
    // The fragment's type and id come from the first highlight only.
    val element = firstHighlight.element ?: return
    // Without an article event (the element-only path) the doc id falls back to the passed one, else
    // 0. Example: doc id 42 and element id 7 give "/articles/42/images/7/".
    val fetchRootUrl = "/articles/" + (articleEvent?.article?.docId ?: docId ?: 0L)
    // Type 1 renders an image and type 0 renders quotes; any other type leaves the content empty.
    when (element.type) {
      // 3. fetch image, open gesture layout, bind to views
      1 -> {
        val fetchImageUrl = fetchRootUrl + "/images/" + element.id + "/"
        trackPage(fetchImageUrl)
        val image = element.image!!
        // 1. content match parent
        val contentMatchParent = findViewById<ViewGroup>(R.id.content)
        // 2. assign image & settings
        val imageContainer = contentMatchParent.findViewById<GestureFrameLayout>(R.id.image_container)
        imageContainer.visibility = View.VISIBLE
        // Zoom is capped at 2x, rotation is off and the image fits inside the view, centered.
        imageContainer.controller.settings
            .setMaxZoom(2f)
            .setDoubleTapZoom(-1f)
            .setPanEnabled(true)
            .setZoomEnabled(true)
            .setDoubleTapEnabled(true)
            .setRotationEnabled(false)
            .setRestrictRotation(false)
            .setOverscrollDistance(0f, 0f)
            .setOverzoomFactor(2f)
            .setFillViewport(false)
            .setFitMethod(Settings.Fit.INSIDE)
            .setGravity(Gravity.CENTER)
        // 3. render
        val imageView = contentMatchParent.findViewById<ImageView>(R.id.image)
        // Glide ties the load to this activity's lifecycle.
        Glide.with(this).load(image.source).into(imageView)

        // A long press shares the image, the same way the menu does when there is no note.
        imageView.setOnLongClickListener {
          ShareManager.share(this, "image", "", imageUrl = image.source)
          true
        }

        val imageCaption = contentMatchParent.findViewById<TextView>(R.id.caption)
        // The caption is hidden when the image has no title.
        if (image.title.isNullOrEmpty()) {
          imageCaption.visibility = View.GONE
        } else {
          imageCaption.text = image.title
          imageCaption.visibility = View.VISIBLE
        }
      }
      // 2. fetch quote
      0 -> {
        val fetchQuoteUrl = fetchRootUrl + "/quotes/" + element.id + "/"
        trackPage(fetchQuoteUrl)

        // 2. get quote and render
        val contentMatchParent = findViewById<ViewGroup>(R.id.content)
        // Each highlight's text is cut to its pureRange, and highlights without text are dropped.
        // Example: "Hello world" with lower 6 and upper 11 gives "world". The parts are joined
        // with a blank line between them.
        val text = highlights.mapNotNull { highlight ->
          highlight.element?.text?.text?.let { content ->
            val realRange = highlight.pureRange
            content.substring(realRange.lower, realRange.upper)
          }
        }

        val quote = contentMatchParent.findViewById<TextView>(R.id.quote)
        quote.text = text.joinToString("\n\n")
        quote.visibility = View.VISIBLE
      }
      else -> {
        // otherwise nothing show
      }
    }
  }

  private fun bindMarks(justMarked: Boolean = false) {
    val isMe = (myNoteId != null)
    val mark = mark
    // The marked icon shows only when the shown note is the user's own.
    mark.setIconResource(if (isMe) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark)
    // The animation plays only right after marking and only if the icon is an animated vector.
    if (justMarked && mark.icon is AnimatedVectorDrawable) {
      (mark.icon as? AnimatedVectorDrawable)?.start()
    }
    val view = app_bar_bottom
    val users = relativeNote?.toMarkUsers() ?: emptyList()
    info { "has mark users ${users.size}" }

    val markUsers = view.findViewById<View>(R.id.mark_users) as LinearLayout
    NoteInlineCard.addMarkUsersToView(markUsers, users)

    val markText = view.findViewById<TextView>(R.id.mark_text)
    // No users gives empty text. One user uses that user's name. More than one uses the first name
    // plus the note's adjustCount.
    val text = when {
      users.isEmpty() -> ""
      users.size > 1 -> view.context.getString(
        R.string.format_doc_marked_meta,
        users[0].name, relativeNote?.adjustCount
      )
      else -> view.context.getString(R.string.format_user_marked, users[0].name)
    }
    markText.text = text

    val image = highlights?.firstOrNull()?.element?.image
    // The share item shows when there is a note or an image to share. If the item is not in the
    // menu yet, the ?. skips the change.
    toolbar.menu.findItem(R.id.share)?.isVisible = relativeNote != null || image != null
  }

  private fun bindReference() {
    val reference = findViewById<LinearLayout>(R.id.reference)
    // The link is hidden for show type 2, and whenever no article came with the event, as on the
    // element-only path.
    if (articleShowType == 2 || articleEvent?.article == null) {
      reference.visibility = View.GONE
    } else {
      val headline = reference.findViewById<TextView>(R.id.headline)
      headline.text = articleEvent?.article?.title
      val from = reference.findViewById<TextView>(R.id.from)
      // The "from" line shows only when the event has original list info.
      if (articleEvent?.originalListInfo == null) {
        from.visibility = View.GONE
      } else {
        from.text = "from ${articleEvent?.originalListInfo?.name}"
        from.visibility = View.VISIBLE
      }

      reference.visibility = View.VISIBLE
      reference.onClick {
        // Show type 3 finishes this page instead of opening the article.
        if (articleShowType == 3) {
          finish()
        } else {
          ArticleActivity.start(
            this@FragmentDetailActivity,
            articleEvent?.docId!!,
            articleEvent?.contextListInfo?.listId
          )
        }
      }
    }
  }

  private val myNoteId: Long?
    get() {
      val note = relativeNote
      // This is non-null only when the current note is the user's own. That in turn makes the mark
      // button a no-op and shows the marked icon.
      return if (note != null && UserBindingUtils.isSelf(note)) relativeNote?.id else null
    }

}
