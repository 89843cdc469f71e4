/*
 * Maps an Event to the KClass of the card that renders it, choosing first by the hidden flag, then
 * by the type string, then by a style or nested type field. Nested lookups use safe calls on
 * article, cover and section, so a missing nested object lands on that type's default branch. Any
 * unrecognised type yields UnknownCard, so a class is returned for every input.
 */
package com.velbelix.masterclass.card.event

import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.card.CardFactory
import com.velbelix.masterclass.model.Event
import kotlin.reflect.KClass

/**
 * Left open so a subclass can override cardClass with a different mapping.
 */
open class EventCardFactory : CardFactory<Event> {

    /**
     * Hidden is checked before type, so a hidden event of any type, for example a membership
     * event, becomes HiddenCard.
     */
    override fun cardClass(event: Event): KClass<*> = if (event.isHidden) HiddenCard::class else when(event.type) {
        "jumbotron"         -> JumbotronCompactCard::class

        "jumbotron_deluxe"  -> JumbotronDeluxeCard::class

        "membership"        -> when {
            // The flavor check comes before style, so in that flavor every membership event gets
            // MembershipQingmangCard whatever its style; otherwise an unmatched or null style gets
            // MembershipGrandeCard.
            AppInfo.isAlternateFlavor() -> MembershipQingmangCard::class

            event.style == "venti" -> MembershipVentiCard::class

            event.style == "normal" -> MembershipNormalCard::class

            else -> MembershipGrandeCard::class
        }

        "swiper"            -> SwiperVentiCard::class

        "list" -> when (event.style) {
            "grid" -> ListGridCard::class

            "header" -> ListHeaderCard::class

            else -> ListSingleLineCard::class
        }

        "article" -> when (event.style) {
            "venti" -> when (event.article?.contentType) {
                "course" -> ArticleCourseVentiCard::class

                else -> ArticleVentiCard::class
            }

            "timeline" -> ArticleTimelineCard::class

            else -> ArticleGrandeCard::class
        }

        "note" -> when (event.style) {
            "tall_inline" -> NoteTallInlineCard::class

            else -> NoteVentiWithReferenceCard::class
        }

        "user" -> when (event.style) {
            "two_line" -> UserTwoLineCard::class

            "timeline" -> UserProfileCard::class

            else -> UserGrandeCard::class
        }

        "text"      -> FragmentTextCard::class

        "image"     -> FragmentImageCard::class

        "divider"   -> DividerCard::class

        "cover" -> when (event.cover?.type) {
            "fullCover" -> CoverFullscreenCard::class

            else -> CoverVentiCard::class
        }

        "articles"  -> ListEventCarouselCard::class

        "lists"     -> SubHeaderListsCard::class

        "section" -> when (event.section?.type) {
            "timeline_header" -> SectionTimelineHeaderCard::class

            "timeline_expand" -> SectionTimelineExpandCard::class

            "covers" -> CoverCarouselCard::class

            "users" -> SectionListUserCarouselCard::class

            else -> SubHeaderTextCard::class
        }

        "last_read_hit" -> LastReadHitCard::class

        "prompt" -> PromptCard::class

        "ending" -> EndingEventCard::class

        "action" -> RedirectActionCard::class

        "notification" -> NotificationVentiCard::class

        else -> UnknownCard::class
    }
}
