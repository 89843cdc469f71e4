/*
 * Sets padding on each row of a course lesson or player list according to what kind of item the
 * row shows and what comes before it. getItemOffsets finds the row's item through getItem,
 * classifies it and the previous item with getItemType, then sizes horizontal padding from
 * pageMargin and top padding from cardMargin. pageMargin is set in init through
 * switchPageMarginType, and a later call changes the padding applied on the next layout pass. The
 * spacing is written onto the child view's own padding rather than into outRect.
 */
package com.velbelix.masterclass.page.article.course

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.theme.ThemeColors

class CourseLessonDecoration(
    val context: Context,
    private var isNormalPageMarginType: Boolean = true
) : RecyclerView.ItemDecoration() {
    private val theme: ThemeColors
        get() = ThemeColors.instance

    /**
     * Horizontal spacing unit, recomputed by switchPageMarginType.
     */
    private var pageMargin = 0
    /**
     * Vertical spacing unit, read once from the theme's grid attribute.
     */
    private var cardMargin = 0

    init {
        switchPageMarginType(isNormalPageMarginType)
        cardMargin = theme.attrDimension(context, R.attr.grid)
    }

    /**
     * A negative position, such as the one before the first row, gives null, which getItemType
     * maps to None.
     */
    private fun getItem(parent: RecyclerView, position: Int): Renderable? {
        if (position < 0 || position > (parent.adapter?.itemCount ?: -1)) {
            return null
        }
        return if (parent.adapter is CoursePlayerAdapter) {
            (parent.adapter as CoursePlayerAdapter).getItem(position)
        } else {
            (parent.adapter as CourseLessonAdapter).getItem(position)
        }
    }

    /**
     * With needOriginalType set, tab, cover, lesson_intro, lecture, notes and ending events are
     * reported as Cover, so the previous item can be recognised as a cover; otherwise they count
     * as Normal and get no padding.
     */
    private fun getItemType(
        data: Renderable?,
        needOriginalType: Boolean = false
    ): ItemType {
        return when (data) {
            null -> ItemType.None
            is Event -> when (data.type) {
                "text" -> ItemType.Card
                "image" -> ItemType.Card
                "tab" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "cover" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "lesson_intro" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "lecture" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "notes" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "ending" -> {
                    if (needOriginalType) ItemType.Cover else ItemType.Normal
                }
                "article" -> {
                    // Only an article styled "lecture" is a FullSection, which gets the doubled
                    // top gap; other articles are plain cards.
                    if (data.style == "lecture") ItemType.FullSection else ItemType.Card
                }
                "section" -> ItemType.SectionHEAD
                else -> ItemType.Card
            }
            is MediaPlaylistItem -> if (data.cardConfig?.hasDivider == true) ItemType.Card else ItemType.Section
            else -> ItemType.Card
        }
    }

    /**
     * [isNormalPageMarginType] 判断当前页面的Margin为正常的间距,还是加倍的间距
     */
    fun switchPageMarginType(isNormal: Boolean) {
        // Normal spacing is marginGrid minus grid, e.g. 24 − 8 = 16; otherwise it is grid alone,
        // 8, which getItemOffsets then doubles for most rows.
        isNormalPageMarginType = isNormal
        pageMargin = if (isNormal) {
            val gridMargin = theme.attrDimension(context, R.attr.marginGrid)
            val grid = theme.attrDimension(context, R.attr.grid)
            gridMargin - grid
        } else {
            theme.attrDimension(context, R.attr.grid)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (position < 0 || parent.adapter == null || position > parent.adapter!!.itemCount) {
            return
        }
        val current = getItemType(getItem(parent, position))
        // Normal rows are skipped entirely, so whatever padding they already have stays.
        if (current == ItemType.Normal) {
            return
        }
        // The previous item is classified in its original form so cover-like items read as Cover.
        val previousType = getItemType(getItem(parent, position - 1), true)
        // SectionHEAD keeps the single pageMargin even on the doubled page type, while cards are
        // doubled, e.g. 8 becomes 16.
        val leftRight = when (current) {
            ItemType.SectionHEAD -> pageMargin
            ItemType.FullbleedCard, ItemType.Cover -> 0
            else -> {
                if (isNormalPageMarginType) pageMargin else pageMargin * 2
            }
        }

        // With cardMargin 8, the first row gets 8, a Section row or a row next to a FullSection
        // gets 16, and every other row gets 8.
        val topMargin =
            if (current != ItemType.Cover && current != ItemType.None && current != ItemType.SectionHEAD) {
                if (position == 0) {
                    cardMargin
                } else if (previousType == ItemType.FullSection || current == ItemType.FullSection || current == ItemType.Section) {
                    2 * cardMargin
                } else if (previousType == ItemType.Cover) {
                    cardMargin
                } else {
                    cardMargin
                }
            } else {
                0
            }

        // Bottom padding is always reset to 0.
        view.setPadding(leftRight, topMargin, leftRight, 0)
    }

    enum class ItemType {
        Normal,
        Section,
        SectionHEAD,
        FullSection,
        Card,
        FullbleedCard,
        Cover,
        None
    }


}
