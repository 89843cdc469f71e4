/*
 * Builds the paged card list for an article detail screen. The first page is assembled locally
 * from the article event: cover, header, an optional language-mode card, the content elements, and
 * then either a payment card or footer, authors and related cards. The next key of that page picks
 * whether the second page fetches comments or related articles from the server. loadOtherPage
 * turns the key into a request, executeRequest sends it, and onResult reshapes the returned events
 * and appends an ending card once no more pages remain. The nested Factory holds the mutable state
 * (hidden element ids and the article's notes), attaches notes to elements on each create, and
 * calls refresh after every change.
 */
package com.velbelix.masterclass.page.article.raml

import android.content.Context
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.EventsResponse
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.base.note.NoteHost
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.model.Article
import com.velbelix.masterclass.model.CardConfig
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Highlight
import com.velbelix.masterclass.model.ListInfo
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.model.Section
import com.velbelix.masterclass.model.buildAsSimilar
import com.velbelix.masterclass.card.CardDataSource
import com.velbelix.masterclass.card.Loading
import com.velbelix.masterclass.raml.MarkInfo
import com.velbelix.masterclass.raml.model.HElement
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import org.jetbrains.anko.AnkoLogger
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import com.velbelix.masterclass.util.UserBindingUtils

/**
 * Receives elements from Factory.create already filtered by the hidden set and with notes
 * attached, so the list only reflects that state as it was when this source was created.
 */
class ArticleDetailSource(val articleEvent: Event, val elements: List<HElement>) :
    CardDataSource<Renderable>(), AnkoLogger {

    /**
     * The next key passed to onResult is "comments", "sameList", "" or null. A paid article gets
     * null, so no further page is requested. For example, with comments off, footer on and a
     * context list present, the list ends with a grid list card and the key is "sameList".
     */
    override fun loadInitial(
        params: PageKeyedDataSource.LoadInitialParams<String>,
        callback: PageKeyedDataSource.LoadInitialCallback<String, Renderable>
    ) {
        debug("article ${articleEvent.docId} was initial")
        networkState.postValue(Loading.State.LOADING)
        initialLoad.postValue(Loading.State.LOADING)
        // Cover and header are copies of the same event with only the type changed. These two
        // leading cards are why positionToElement subtracts 2 from a position.
        val list = mutableListOf<Renderable>(
            articleEvent.copy(type = "cover"),
            articleEvent.copy(type = "header"),
        )

        // The language-mode card is a third leading card, which raises positionToElement's offset
        // to 3.
        if (articleEvent.article?.supportMultiLanguage == true) {
            list.add(articleEvent.copy(type = "languageMode"))
        }
        list.addAll(elements)
        if (articleEvent.needPay) {
            list.add(articleEvent.copy(type = "payment"))
            callback.onResult(list, null, null)
        } else {
            if (AppFlags.isFooterEnabled) {
                list.add(articleEvent.copy(type = "footer"))
            }

            // The authors card is added only when the article has at least one writer.
            if (articleEvent.article?.writers.isNullOrEmpty()) {

            } else {
                list.add(articleEvent.copy(type = "authors"))
            }
            var after = ""
            // Comments take precedence. The grid list card and the "sameList" key are used only
            // when comments are off, the footer is on and a context list exists. Otherwise the key
            // stays "", which matches no branch in loadOtherPage.
            if (AppFlags.isCommentsEnabled) {
                after = "comments"
            } else if (AppFlags.isFooterEnabled && listInfo != null) {
                list.add(
                    Event(
                        "list",
                        style = "grid",
                        listInfo = listInfo
                    )
                )
                after = "sameList"
            }
            callback.onResult(list, null, after)
        }
    }

    /**
     * Returns an empty result because the first page is built locally in loadInitial rather than
     * fetched.
     */
    override fun loadInitialPage(initialParams: PageKeyedDataSource.LoadInitialParams<String>): ApiResult {
        return ApiResult()
    }

    override fun loadOtherPage(pageUrl: String): ApiResult {

        return when (pageUrl) {
            "sameList" -> {
                // Asks for up to five related events for this document within the context list.
                // The list id falls back to "" when there is no list info.
                val request = ApiRequest.newBuilder("/v2/pool.article.relatedEvents")
                    .setParams(
                        mapOf(
                            "doc_id" to articleEvent.docId.toString(),
                            "list_id" to (listInfo?.listId ?: ""),
                            "max" to "5"
                        )
                    )
                    .build()
                executeRequest(request)
            }
            "comments" -> {
                val request = ApiRequest.newBuilder("/v2/note.articleAnnotationEvents")
                    .setParams(
                        mapOf(
                            "doc_id" to articleEvent.docId.toString(),
                            "max" to "5"
                        )
                    )
                    .build()
                executeRequest(request)
            }
            else -> {
                ApiResult()
            }
        }
    }

    // Sends the request (GET, or POST as multipart or form body) and parses the reply as events.
    private fun executeRequest(request: ApiRequest): ApiResult {
        // GET requests return from this branch. Every other method is sent as a POST.
        if (request.method == Method.GET) {
            return try {
                val httpRequest = Request.Builder()
                    .url(buildUrl(request))
                    .build()
                // Runs the call synchronously through the Firebase Performance wrapper so the
                // request is timed.
                val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                request.debug("get request finish, $httpRequest -> $response")
                toApiResult(response)
            } catch (e: Throwable) {
                request.error("get request error", e)
                errorResult("network_error", R.string.error_request)
            }
        }
        return try {
            val requestBody = request.body
            // When a raw body is present, it is sent as a multipart form part named "file" and the
            // params become extra form fields. Without a body, the params are sent as a
            // URL-encoded form.
            val body: RequestBody = if (requestBody != null) {
                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "file", requestBody)
                request.params?.forEach { (key, value) ->
                    builder.addFormDataPart(key, value)
                }
                builder.build()
            } else {
                val builder = FormBody.Builder()
                request.params?.forEach { (key, value) ->
                    builder.add(key, value)
                }
                builder.build()
            }
            val httpRequest = Request.Builder()
                .post(body)
                .url(buildUrl(request))
                .build()
            val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
            request.debug("post request finish, $httpRequest -> $response")
            toApiResult(response)
        } catch (e: Throwable) {
            request.error("post request error", e)
            errorResult("network_error", R.string.error_request)
        }
    }

    /**
     * Closes the unsuccessful response here. A successful response is consumed by parseResponse,
     * which reads the whole body.
     */
    private fun toApiResult(response: Response): ApiResult {
        return if (response.isSuccessful) {
            parseResponse(response)
        } else {
            response.close()
            errorResult("network_error", R.string.error_unable_connect_server)
        }
    }

    // Falls back to a plain ApiResult when the body is not an events response.
    private fun parseResponse(response: Response): ApiResult {
        if (!response.isSuccessful) {
            return errorResult("request_error", R.string.error_network)
        }
        // The body is read once into a string so both parse attempts below can reuse it, since an
        // OkHttp body can be read only once.
        val string = response.body?.string()
        return try {
            // If the JSON does not parse as an events response, the same text is parsed as a plain
            // ApiResult. If that also fails, or the body was null, the exception reaches
            // executeRequest and becomes network_error.
            ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(string!!)!!
        } catch (e: Exception) {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
        }
    }

    /**
     * Builds a failed result carrying the given code and a message resolved from app string
     * resources.
     */
    private fun errorResult(code: String, messageRes: Int): ApiResult {
        val message = FrappuccinoApp.getApp().getString(messageRes)
        val result = ApiResult()
        result.ok = false
        result.error = ErrorInfo(code, message)
        return result
    }

    /**
     * A result that is not an events response, such as an error or the empty result for an unknown
     * key, yields only the ending card.
     */
    override fun onResult(pageUrl: String?, result: ApiResult): List<Renderable> {
        return if (result is EventsResponse) {
            val events = result.events ?: emptyList()
            // A non-empty comments page gets a section header for newest comments placed before
            // its events. Other pages keep their events as returned, but every article event in
            // them is restyled in place as a large card showing the date and no image.
            var list = if (pageUrl == "comments" && events.isNotEmpty()) {
                val list = mutableListOf(
                    Event(
                        "section",
                        section = Section(
                            "text",
                            name = FrappuccinoApp.getApp()
                                .getString(R.string.header_newest_comment)
                        )
                    )
                )
                list.addAll(events)
                list
            } else {
                events.forEach { event ->
                    if (event.type == "article") {
                        event.style = "grande"
                        event.cardConfig = CardConfig("date", image = "none")
                    }
                }
                events
            }

            // Example: a comments page with three events and hasMore false gives header plus three
            // events plus ending, five cards in all.
            if (result.ok && !result.hasMore) {
                list = processEndingEvent(list)
            }
            list
        } else {
            processEndingEvent(emptyList())
        }
    }

    /**
     * Copies the input into a new list and adds the ending card to the copy, leaving the caller's
     * list unchanged.
     */
    private fun processEndingEvent(events: List<Event>): List<Event> {
        val list = events.toMutableList()
        list.add(Event("ending"))
        return list
    }

    /**
     * Read from the event on every access rather than stored.
     */
    private val listInfo: ListInfo?
        get() = articleEvent.contextListInfo

    /**
     * Acts as the note host for the article. Every note change updates articleNotes and calls
     * refresh, so the next create attaches the current notes to freshly built elements.
     */
    class Factory(private val articleEvent: Event) : CardDataSource.Factory<Renderable>(), NoteHost {

        /**
         * Holds the element count from the last elements() call. It stays null until the first
         * call.
         */
        private var numberOfElements: Int? = null
        private val hiddenElements: MutableSet<String> = mutableSetOf()
        private val articleNotes: MutableList<Note> = mutableListOf()

        private val article: Article
            get() = articleEvent.article!!

        /**
         * Rebuilds the elements from the article content on every call, drops hidden ids, updates
         * the cached count and reattaches notes. create, positionToElement, hideElements and
         * computeElementNumber all go through it.
         */
        private fun elements(): List<HElement> {
            val elements = article.contentToElements().filter {
                !hiddenElements.contains(it.id)
            }
            numberOfElements = elements.size
            attachNotesToElements(elements)
            return elements
        }

        private fun attachNotesToElements(elements: List<HElement>) {
            // Indexes notes by mark id. A note with marks on several elements is listed under each
            // of them.
            val noteMap = mutableMapOf<String, MutableList<Note>>()
            for (note in articleNotes) {
                for (mark in note.marks) {
                    val list = noteMap[mark.id]
                    if (list == null) {
                        noteMap[mark.id] = mutableListOf(note)
                    } else {
                        list.add(note)
                    }
                }
            }

            // Elements with no matching note receive an empty list, which replaces any notes
            // attached earlier.
            for (element in elements) {
                val notes = noteMap[element.id] ?: emptyList()
                element.updateNotes(notes)
            }
        }

        /**
         * Computes elements only when no count is cached yet. After that it returns the count left
         * by the most recent elements() call.
         */
        fun computeElementNumber(): Int {
            if (numberOfElements == null) {
                elements()
            }
            return numberOfElements ?: 0
        }

        /**
         * Maps each mark's list position to its element. The highlight stores the element id, the
         * mark range and the element serialized with Gson.
         */
        fun marksToHighlights(marks: List<MarkInfo>): List<Highlight> {
            val highlights = mutableListOf<Highlight>()
            val gson = Gson()
            for (mark in marks) {
                val element = positionToElement(mark.position)
                highlights.add(
                    Highlight(
                        element.id,
                        mark.start,
                        mark.end,
                        gson.toJson(element)
                    )
                )
            }
            return highlights
        }

        /**
         * Checks only the first note on each marked element, and returns it if its range overlaps
         * the mark. For example, mark 5–10 against note 8–20 passes (10 > 8 and 5 < 20), but mark
         * 5–8 does not, because 8 > 8 is false.
         */
        fun marksToSourceNote(marks: List<MarkInfo>): Note? {
            for (mark in marks) {
                val element = positionToElement(mark.position)
                val note = element.notes.firstOrNull() ?: continue
                // When the note is the user's own, the search stops with null instead of trying later
                // marks.
                return if (UserBindingUtils.isSelf(note)) {
                    null
                } else {
                    if (mark.end > note.start && mark.start < note.end) {
                        note
                    } else {
                        continue
                    }
                }
            }
            return null
        }

        /**
         * Allows creation for any context and marks.
         */
        override fun enableToCreate(context: Context, marks: List<Highlight>): Boolean {
            return true
        }

        /**
         * Each source is built from the current hidden set and notes, then published through
         * sourceLiveData.
         */
        override fun create(): DataSource<String, Renderable> {
            val dataSource = ArticleDetailSource(articleEvent, elements())
            sourceLiveData.postValue(dataSource)
            return dataSource
        }

        /**
         * The offset equals the number of cards loadInitial places before the elements. With
         * language support, position 3 maps to element 0. Positions count only visible elements,
         * because elements() filters out hidden ones.
         */
        fun positionToElement(position: Int): HElement {
            val offset = if (article.supportMultiLanguage) 3 else 2
            return elements()[position - offset]
        }

        /**
         * Clears the hidden set before listing elements, so the predicate sees every element and
         * its index in the full, unfiltered list.
         */
        fun hideElements(isVisible: (HElement, Int) -> Boolean) {
            hiddenElements.clear()
            for ((index, element) in elements().withIndex()) {
                if (!isVisible(element, index)) {
                    hiddenElements.add(element.id)
                }
            }
            refresh()
        }

        fun showAllElements() {
            hiddenElements.clear()
            refresh()
        }

        override fun groupForNotes(): String {
            return "paragraph"
        }

        /**
         * Stores a copy with its similar notes emptied.
         */
        override fun onNoteAdded(note: Note) {
            val copyNote = note.copy(similarNotes = emptyList())
            articleNotes.add(copyNote)
            refresh()
        }

        /**
         * Keeps the stored count, hasSimilar and similarNotes and takes the rest from the update.
         * Ids that are not stored are ignored.
         */
        override fun onNoteUpdated(note: Note) {
            val index = articleNotes.indexOfFirst { it.id == note.id }
            if (index >= 0) {
                val prevNote = articleNotes[index]
                val count = prevNote.count
                val hasSimilar = prevNote.hasSimilar
                val similarNotes = prevNote.similarNotes
                val copyNote = note.copy(
                    count = count,
                    hasSimilar = hasSimilar,
                    similarNotes = similarNotes
                )
                articleNotes[index] = copyNote
                refresh()
            }
        }

        /**
         * If the removed note had similar notes, the note built by buildAsSimilar takes its slot
         * with the count reduced by one (3 becomes 2). Otherwise the entry is dropped.
         */
        override fun onNoteRemoved(note: Note) {
            val index = articleNotes.indexOfFirst { it.id == note.id }
            if (index >= 0) {
                val prevNote = articleNotes[index]
                val firstSimilar = prevNote.similarNotes.buildAsSimilar()

                if (firstSimilar == null) {
                    articleNotes.removeAt(index)
                } else {
                    firstSimilar.count = prevNote.count - 1
                    articleNotes[index] = firstSimilar
                }
                refresh()
            }
        }

        /**
         * Replaces all stored notes with the loaded list.
         */
        override fun onNotesLoaded(notes: List<Note>) {
            articleNotes.clear()
            articleNotes.addAll(notes)
            refresh()
        }

        override fun selectNote(noteId: Long, callback: (Int, Boolean) -> Unit) {
            // do nothing
        }

        override fun isSelectedNote(noteId: Long): Boolean {
            return false
        }
    }

}
