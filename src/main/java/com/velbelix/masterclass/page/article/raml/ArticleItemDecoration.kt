/*
 * Gives each article row in a RecyclerView its spacing. getItemOffsets looks up the row and the
 * row after it in the ArticleCardAdapter's current list, maps each model to a ParagraphType, and
 * computeParagraphMargin turns that pair into left, top, right and bottom offsets. The init block
 * reads the grid sizes and the centering padding once, when the decoration is built, so a later
 * screen size change shows only in a new instance. Between paragraphs of different types the gap
 * is the larger of the first's after margin and the second's before margin, so the two margins
 * collapse rather than add.
 */
package com.velbelix.masterclass.page.article.raml

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Renderable
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.raml.model.TextlineType
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.screenSize
import kotlin.math.max

class ArticleItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    enum class ParagraphType {
        Cover, Header, Footer, Actions,
        List,
        Section,
        Doc,
        Other,
        Empty,
        Text,
        Image,
        Blockquote,
        Li,
        Headline,
        HR,
        Content,
    }


    /**
     * before is the space a paragraph wants above it and after the space below it; they are read
     * only when two neighbouring rows differ in type.
     */
    data class ParagraphMargin(val before: Int, val after: Int)

    /**
     * Only Blockquote, Headline, List and HR get entries, and any type missing here falls back to
     * grid * 2 on either side.
     */
    private val paragraphMarginMapping = mutableMapOf<ParagraphType, ParagraphMargin>()

    private var pageMargin = 0
    private val theme: ThemeColors
        get() = ThemeColors.instance
    /**
     * Extra horizontal inset that centers content no wider than maxContentWidth on wide screens,
     * and 0 when the screen is narrower.
     */
    private var screenPadding = 0
    private var grid = 0
    private var subGrid = 0

    private fun computeParagraphMargin(
        rect: Rect,
        index: Int,
        currentParagraph: ParagraphType?,
        nextParagraph: ParagraphType?
    ) {
        // Space between this paragraph and the next one
        val bottomMargin = when {
            // A null type means the position did not resolve to an Event or HElement, for example
            // -1 from getChildAdapterPosition, so the row gets no bottom space.
            currentParagraph == null -> 0

            // add margin for the last element
            nextParagraph == null -> {
                grid * 2
            }

            // These rows get no bottom space, even when the next row is a different type.
            currentParagraph == ParagraphType.Header || currentParagraph == ParagraphType.Cover || currentParagraph == ParagraphType.Footer || currentParagraph == ParagraphType.Actions || currentParagraph == ParagraphType.Empty -> 0

            currentParagraph != nextParagraph -> {
                val after = paragraphMarginMapping[currentParagraph]?.after ?: grid * 2
                val before = paragraphMarginMapping[nextParagraph]?.before ?: grid * 2
                // Example: Text followed by Headline gives after = grid * 2, because Text has no
                // entry, and before = grid * 4, so the gap is grid * 4.
                max(after, before)
            }

            else -> when (currentParagraph) {
                // Rows of the same type: consecutive images and docs touch, list items use the
                // smaller subGrid, and every other type uses grid * 2.
                ParagraphType.Image -> 0
                ParagraphType.Doc -> 0
                ParagraphType.Li -> subGrid
                ParagraphType.Blockquote -> grid * 2
                else -> grid * 2
            }
        }

        val topMargin = when {

            // With the legacy layout flag on, no row gets top space, not even a Section.
            AppFlags.isLegacyLayout() -> 0
            currentParagraph == ParagraphType.Section -> grid * 2
            else -> 0
        }

        // Make space on the left and right
        val sidePadding = when (currentParagraph) {
            // Cover runs edge to edge, the listed types are inset by the page margin plus the
            // centering padding, and any other type gets only the centering padding.
            ParagraphType.Cover -> 0
            ParagraphType.Header, ParagraphType.Footer, ParagraphType.Actions, ParagraphType.List, ParagraphType.Section, ParagraphType.Doc, ParagraphType.Other -> pageMargin + screenPadding

            else -> screenPadding

        }

        // The same inset is used on both sides, which keeps the content centered.
        rect.set(sidePadding, topMargin, sidePadding, bottomMargin)
    }

    init {

        pageMargin = theme.attrDimension(context, R.attr.marginGrid)

        // Compute screen padding
        val screenSize = context.screenSize()
        val regularWidth = theme.dimenPx(R.dimen.maxContentWidth)

        // Compute the screen padding
        val regularWidthIncludingMargin = regularWidth + 2 * pageMargin

        screenPadding = when {
            // Example: width 1200, maxContentWidth 800 and pageMargin 40 give 880, so the padding
            // is (1200 - 880) / 2 = 160 on each side.
            screenSize.width > regularWidthIncludingMargin -> (screenSize.width - regularWidthIncludingMargin) / 2
            else -> 0
        }

        grid = theme.attrDimension(context, R.attr.grid)
        subGrid = context.resources.getDimensionPixelSize(R.dimen.subGrid)

        paragraphMarginMapping[ParagraphType.Blockquote] = ParagraphMargin(grid * 4, grid * 4)
        paragraphMarginMapping[ParagraphType.Headline] = ParagraphMargin(grid * 4, grid * 2)
        paragraphMarginMapping[ParagraphType.List] = ParagraphMargin(grid * 2, grid * 2)
        paragraphMarginMapping[ParagraphType.HR] = ParagraphMargin(0, 0)
    }

    private fun getModel(parent: RecyclerView, index: Int): Renderable? {
        // The cast throws if the adapter is not an ArticleCardAdapter.
        val adapter = parent.adapter as ArticleCardAdapter
        val items = adapter.currentList
        // The bounds check also handles index + 1 past the last row, which yields a null next type
        // and the grid * 2 trailing margin.
        if (items == null || index < 0 || index >= items.size) {
            // Out of range
            return null
        }
        return items[index]
    }

    private fun modelToParagraphType(model: Renderable?): ParagraphType? {

        return when (model) {
            is Event -> {
                when {
                    model.type == "article" -> ParagraphType.Doc
                    model.type == "section" -> ParagraphType.Section
                    model.type == "list" -> ParagraphType.List
                    model.type == "cover" -> ParagraphType.Cover
                    model.type == "footer" -> ParagraphType.Footer
                    model.type == "header" -> ParagraphType.Header
                    model.type == "languageMode" -> ParagraphType.Actions
                    model.type == "empty" -> ParagraphType.Empty
                    else -> ParagraphType.Other
                }
            }
            is HElement -> {
                // Numeric kinds: 0 is split by its li, blockquote and text linetype, 1 by image
                // decoration, 10 and 11 both map to HR, and any other value maps to Content.
                when (model.type) {
                    0 -> {
                        when {
                            // The checks run in order, so an element with a valued li counts as Li
                            // even if it also has a blockquote or a heading linetype.
                            model.li?.hasValue() == true -> ParagraphType.Li
                            model.blockquote != null -> ParagraphType.Blockquote
                            listOf(
                                TextlineType.h1,
                                TextlineType.h2,
                                TextlineType.h3
                            ).contains(
                                model.text?.linetype
                            ) -> ParagraphType.Headline
                            else -> ParagraphType.Text
                        }
                    }
                    1 -> {
                        when {
                            model.image?.decoration == true -> ParagraphType.Content
                            else -> ParagraphType.Image
                        }
                    }
                    10 -> {
                        ParagraphType.HR
                    }

                    11 -> {
                        ParagraphType.HR
                    }
                    else -> ParagraphType.Content

                }

            }
            else -> null
        }
    }


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // For a view that has no adapter position this returns -1, and getModel then returns null
        // for the current row.
        val index = parent.getChildAdapterPosition(view)

        val currentModel = getModel(parent, index)
        val currentParagraphType = modelToParagraphType(currentModel)

        val nextModel = getModel(parent, index + 1)
        val nextParagraphType = modelToParagraphType(nextModel)

        computeParagraphMargin(outRect, index, currentParagraphType, nextParagraphType)
    }
}
