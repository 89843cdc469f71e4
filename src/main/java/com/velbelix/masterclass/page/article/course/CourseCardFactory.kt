/*
 * Chooses which card class renders each item of a course page. Playlist items become lesson cards,
 * and events are mapped by their hidden flag and then by their type string. Anything else falls
 * back to the unknown-article card.
 */
package com.velbelix.masterclass.page.article.course

import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.card.event.EndingEventCard
import com.velbelix.masterclass.card.event.HiddenCard
import com.velbelix.masterclass.card.event.SubHeaderTextCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.page.article.raml.ArticleUnknownCard
import kotlin.reflect.KClass

class CourseCardFactory : CardFactory<Renderable> {
    override fun cardClass(model: Renderable): KClass<*> {
        return when (model) {
            is MediaPlaylistItem -> CourseLessonCard::class
            is Event -> handleEvent(model)
            else -> ArticleUnknownCard::class
        }
    }

    private fun handleEvent(event: Event): KClass<*> {

        // Checked before the type, so a hidden event of any type, even a "lecture", gets
        // HiddenCard.
        if (event.isHidden) {
            return HiddenCard::class
        }
        // Unlisted types go to CourseEventContainerCard, which picks its own inner card. For
        // example, type "text" ends up there and shows a FragmentTextCard.
        return when (event.type) {
            "lesson_intro" -> CourseLessonIntroCard::class
            "tab" -> CourseTabsCard::class
            "lecture" -> CourseLectureCard::class
            "cover" -> CourseCoverCard::class
            "notes" -> CourseLessonSectionsCard::class
            "section" -> {
                when (event.section?.type) {
                    "header" -> SubHeaderTextCard::class
                    else -> SubHeaderTextCard::class
                }
            }
            "ending" -> EndingEventCard::class
            else -> CourseEventContainerCard::class
        }
    }
}
