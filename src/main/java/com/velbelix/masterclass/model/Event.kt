/*
 * Gathers in one Renderable every optional payload a page item may carry. Every field has a
 * default, so an item built from a partial payload still constructs. Only style, cardConfig and
 * the selection, read and mark fields are var, so only these can change after creation. Nested
 * data classes describe the cover, image, banner, action, filter and notification parts, and a
 * notification can wrap another Event as its content. Two helpers turn the article's videos into
 * playlist items, and a list extension folds several notes into one note that carries the rest.
 */
package com.velbelix.masterclass.model

import android.content.Context
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory

/**
 * One item of a page as the server sends it (an article, a note, a list, a section, ...) or as a
 * screen builds it; type picks its card and style the card's variant.
 */
data class Event(
    val type: String = "",
    val id: Long = 0,
    val timestamp: Long = 0,
    var style: String? = null,
    val docId: Long? = null,
    val article: Article? = null,
    val note: Note? = null,
    val notes: List<Note>? = null,
    val user: User? = null,
    val topic: Topic? = null,
    val product: Product? = null,
    val section: Section? = null,
    val userNoteInfo: UserNoteInfo? = null,
    val listInfo: ListInfo? = null,
    val contextListInfo: ListInfo? = null,
    val originalListInfo: ListInfo? = null,
    var cardConfig: CardConfig? = null,
    var isSelected: Boolean? = null,
    var isRead: Boolean = false,
    var isMarked: Boolean = false,
    var markCount: Int = 0,
    val markUsers: List<User>? = null,
    val isHidden: Boolean = false,
    val isDay: Boolean = false,
    val isInProgress: Boolean = false,
    val progress: Float = 0f,
    val isPublishedArticle: Boolean = false,
    val needPay: Boolean = false,
    val totalOpens: Int = 0,
    val totalRemarks: Int = 0,
    val unfinishNumber: Int = 0,
    val normalText: String? = null,
    val text: TextBlock? = null,
    val image: ImageFragment? = null,
    val cover: Cover? = null,
    val jumbotron: Jumbotron? = null,
    val action: EventAction? = null,
    val filter: Filter? = null,
    val highlights: List<Highlight>? = null,
    val notificationMessage: NotificationMessage? = null
) : Renderable {

    /**
     * The article's videos as playlist items, in order.
     */
    fun toVideoItems(): List<MediaPlaylistItem> = article?.let { article ->
        article.videos.orEmpty().map {
            // A video without a url gets an empty key. A null article or one with no videos yields
            // an empty list.
            MediaPlaylistItem(
                key = it.url ?: "",
                docId = article.docId,
                title = it.title,
                cover = it.cover,
                durationSeconds = it.duration
            )
        }
    } ?: emptyList()

    /**
     * The lessons of a course: its video items without the trailer.
     */
    fun toEpisodeVideoItems(): List<MediaPlaylistItem> = toVideoItems().filter { !it.isTrailer }

    data class Cover(val type: String? = null, val cover: Image? = null, val uri: String? = null)

    data class ImageFragment(val image: Image? = null, val cover: Image? = null, val navigateTo: NavigateTo? = null)

    data class NavigateTo(val url: String? = null)

    data class Jumbotron(
        val tip: String? = null,
        val actionType: Int = 0,
        val actionTip: String? = null,
        val enableClose: Boolean = false,
        val illustrationId: Long? = null
    )

    /**
     * gotoTarget opens the target passed to it rather than mainTarget, and a null target does
     * nothing. Otherwise a DeepLinkIntentFactory built from the string opens it with the given
     * context.
     */
    data class EventAction(val mainTitle: String? = null, val mainTarget: String? = null) {
        fun gotoTarget(context: Context, target: String?) {
            target?.let { DeepLinkIntentFactory(it).open(context) }
        }
    }

    data class Filter(val name: String? = null)

    /**
     * contentEvent nests a whole Event, so a notification can hold the item it refers to. users
     * defaults to an empty list, while isGroupMessage and isRead stay null when absent.
     */
    data class NotificationMessage(
        val type: String? = null,
        val users: List<User> = emptyList(),
        val totalUserNumber: Int = 0,
        val isGroupMessage: Boolean? = null,
        val isRead: Boolean? = null,
        val messageTime: Long = 0,
        val contentEvent: Event? = null
    )
}

// The first note is returned as a copy that carries the remaining notes as its similar notes.
fun List<Note>.buildAsSimilar(): Note? =
    if (isNotEmpty()) {
        // The copy starts with an empty similarNotes, so a single-note list gives a note with no
        // similar notes. For notes [a, b, c] the result is a copy of a whose similarNotes is [b,
        // c]. subList is a view over the receiver rather than a copy.
        first().copy(similarNotes = emptyList()).apply {
            if (this@buildAsSimilar.size > 1) {
                similarNotes = this@buildAsSimilar.subList(1, this@buildAsSimilar.size)
            }
        }
    } else {
        // An empty list has no first note to build from.
        null
    }
