/*
 * Draws swipe-to-act buttons behind event cards in a RecyclerView and sends completed swipes to a
 * touch handle. A swipe toward the end reads an item and a swipe toward the start marks it. The
 * swipe is capped at 40% of the row width. onChildDraw picks which button to show from the sign of
 * dX and passes a commit flag to drawButtons, which calls drawButton to paint it. The isOnSwiped
 * and buttonState fields carry state between these callbacks. getMovementFlags resets isOnSwiped
 * and onSwiped sets it.
 */
package com.velbelix.masterclass.card.event

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event
import com.google.android.material.button.MaterialButton
import app.common.core.state.MarkStateStore
import app.common.core.state.ReadStateStore
import com.velbelix.masterclass.theme.ThemeColors
import y.b0.t
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Build instances with attachTo, which creates a MarkableCardAction handle and attaches an
 * ItemTouchHelper in one step.
 */
class MarkableCardItemTouchCallback(
    itemTouchHandle: MarkableCardTouchHandle,
    private val swipeRefreshLayout: SwipeRefreshLayout? = null,
) : ItemTouchHelper.Callback() {

    /**
     * While false, a swipe past the threshold previews the toggled read or mark state. Once
     * onSwiped runs, it is true and the stored state is shown instead.
     */
    private var isOnSwiped: Boolean = false
    private val stopAtMaxWidth: Boolean = true
    /**
     * Written by each onChildDraw call before drawButtons reads it, so it always matches the sign
     * of the latest dX.
     */
    private var buttonState: ActionButtonsState = ActionButtonsState.GONE
    private val markableCardTouchHandle: MarkableCardTouchHandle = itemTouchHandle

    /**
     * Rows are never reordered, so the UP and DOWN drag flags from getMovementFlags have no effect
     * on list order.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    /**
     * Casts the adapter to EventsPageAdapter and looks up the event at the holder's adapter
     * position, returning null when the position is not above zero.
     */
    private fun getCurrentEvent(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Event? {
        if (viewHolder.adapterPosition > 0) {
            val eventsPageAdapter =
                (recyclerView.adapter as EventsPageAdapter)
            return eventsPageAdapter.currentList?.get(viewHolder.adapterPosition)
        }
        return null
    }

    /**
     * Only rows that resolve to an event can move. Returning 0 disables both swipe and drag for a
     * row.
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val event = getCurrentEvent(recyclerView, viewHolder)

        event?.let {
            // only support the following cards
            when {
                // A card is swipeable if its style is "venti" or "grande", or if its type is
                // anything but "article". An "article" with any other style gets no flags.
                listOf("venti", "grande").contains(it.style) || it.type != "article" -> {}
                else -> return 0
            }

            // A new gesture is starting on this row, so the committed flag from an earlier swipe
            // must not leak into this one's preview.
            isOnSwiped = false
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            )
        }
        return 0
    }

    /**
     * START (leftward in a left-to-right layout) marks the item and END reads it. These match the
     * RIGHT_VISIBLE and LEFT_VISIBLE buttons drawn during the gesture.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        isOnSwiped = true
        when (direction) {
            ItemTouchHelper.START ->
                markableCardTouchHandle.onItemMark(viewHolder.adapterPosition)
            ItemTouchHelper.END ->
                markableCardTouchHandle.onItemRead(viewHolder.adapterPosition)
        }
    }

    /**
     * Paints one action button behind the item. The corner radius equals
     * buttonWidthWithoutPadding. The icon and label are placed side by side as one block centred
     * in the revealed strip.
     */
    private fun drawButton(
        view: View,
        dX: Float,
        text: String,
        canvas: Canvas,
        paint: Paint,
        buttonWidthWithoutPadding: Float,
        bgColor: Int,
        textColor: Int,
        icon: Int,
        iconTint: Int? = null
    ) {
        // Covers the item's full bounds. The item view is drawn over it, so only the part
        // uncovered by the swipe shows.
        val dButton = RectF(
            view.left.toFloat(),
            view.top.toFloat(),
            view.right.toFloat(),
            view.bottom.toFloat()
        )
        paint.color = bgColor
        canvas.drawRoundRect(
            dButton,
            buttonWidthWithoutPadding,
            buttonWidthWithoutPadding,
            paint
        )
        val cY: Float = dButton.centerY()
        // text
        val textSize = ThemeColors.instance.dpToPx(16).toFloat()
        val iconSize = ThemeColors.instance.dpToPx(24).toFloat()
        paint.color = textColor
        paint.isAntiAlias = true
        paint.textSize = textSize
        val tWidth = paint.measureText(text)
        // The block centre is the middle of the revealed strip, but no closer to the edge than the
        // block width. For example, with dX=400, iconSize=72 and tWidth=100, max(200, 172) gives
        // cX=200. For a negative dX it is measured back from the right edge.
        val cX: Float =
            if (dX > 0) max(dX / 2, iconSize + tWidth) else dButton.right - max(
                abs(dX) / 2,
                iconSize + tWidth
            )
        // icon
        ThemeColors.instance.context.let {
            // Bounds span from cX-(icon+text)/2 to that point plus iconSize, so the icon occupies
            // the left part of the block.
            ResourcesCompat.getDrawable(it.resources, icon, it.theme)?.let { d ->
                d.setBounds(
                    (cX - (iconSize + tWidth) / 2).toInt(),
                    (cY - iconSize / 2).toInt(),
                    (cX - tWidth / 2 + iconSize / 2).toInt(),
                    (cY + iconSize / 2).toInt()
                )
                iconTint?.let { t ->
                    DrawableCompat.wrap(d).setTint(t)
                }
                d.draw(canvas)
            }
        }
        // Starts the text right after the icon: cX+(iconSize-tWidth)/2 equals the icon's left edge
        // plus iconSize. Adding half of |ascent+descent| to cY centres the glyphs vertically.
        canvas.drawText(
            text,
            (cX + (iconSize - tWidth) / 2),
            cY + abs(paint.ascent() + paint.descent()) / 2,
            paint
        )
    }

    /**
     * canCommit means the raw swipe has passed the threshold. The button then shows the state the
     * item would have after the swipe, unless the swipe is already done.
     */
    private fun drawButtons(
        event: Event,
        canvas: Canvas,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        readState: Boolean = false,
        markState: Boolean = false,
        canCommit: Boolean = false
    ) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        val paint = Paint()

        val isDark = ThemeColors.instance.isDarkMode(context)
        val buttonWidthWithoutPadding = ThemeColors.instance.attrDimension(context, R.attr.grid)
        // With readState=false, a drag past the threshold shows true (filled check icon), and a
        // shorter drag shows false.
        val currentState = if(canCommit && !isOnSwiped) !readState else readState
        when (buttonState) {
            ActionButtonsState.LEFT_VISIBLE -> {
                // Title and description are dimmed to alpha 102 (40%) when the shown read state is
                // true, and to 255 otherwise.
                val cardTextColor = ThemeColors.instance.resolveColorWithAlpha(
                    context,
                    if (isDark || !markState) R.attr.colorOnCanvas else R.attr.colorOnQingmang,
                    (if (currentState) 40 else 100) * 255 / 100
                )
                itemView.findViewById<TextView>(R.id.title)?.setTextColor(cardTextColor)
                itemView.findViewById<TextView>(R.id.description)?.setTextColor(cardTextColor)
                drawButton(
                    itemView,
                    dX,
                    context.getString(R.string.action_read),
                    canvas,
                    paint,
                    buttonWidthWithoutPadding.toFloat(),
                    ThemeColors.instance.resolveColor(
                        context,
                        R.attr.gray7
                    ),
                    ThemeColors.instance.resolveColor(
                        context,
                        R.attr.colorOnCanvas
                    ),
                    if (currentState) R.drawable.ic_baseline_check_circle_24 else R.drawable.ic_baseline_check_circle_outline_24,
                    ThemeColors.instance.resolveColor(
                        context,
                        R.attr.colorOnCanvas
                    )
                )
            }
            ActionButtonsState.RIGHT_VISIBLE -> {
                // The same preview rule as currentState, applied to the mark state.
                val currentMarkState = if (canCommit && !isOnSwiped) !markState else markState
                // Changes the card's own background and mark button directly, so the preview is
                // visible on the item as it slides.
                itemView.setBackgroundResource(
                    if (currentMarkState) R.drawable.card_qingmang_light_background else R.drawable.card_background
                )
                itemView.findViewById<MaterialButton>(R.id.action_mark)?.apply {
                    t.J(this, currentMarkState, event.markUsers, event.markCount)
                }
                drawButton(
                    itemView,
                    dX,
                    context.getString(R.string.action_mark),
                    canvas,
                    paint,
                    buttonWidthWithoutPadding.toFloat(),
                    if (isDark) ThemeColors.instance.resolveColor(
                        context,
                        R.attr.gray7
                    ) else ThemeColors.instance.colorRes(if(currentMarkState) R.color.qingmangDarkColor else R.color.qingmangColor),
                    ThemeColors.instance.resolveColor(
                        context,
                        if (isDark) R.attr.colorOnCanvas else R.attr.colorOnQingmang
                    ),
                    if (currentMarkState) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark,
                    if (isDark) ThemeColors.instance.resolveColor(
                        context,
                        R.attr.colorOnCanvas
                    ) else null
                )
            }
            else -> {
            }
        }
    }

    /**
     * A fraction of 0.4 means a 1000px-wide row can slide at most 400px.
     */
    private fun getSwipeMaxWidth(viewHolder: RecyclerView.ViewHolder): Float {
        val itemView: View = viewHolder.itemView
        val maxThreshold = 0.4f
        return itemView.width * maxThreshold
    }

    /**
     * A swipe counts once it reaches 30% of the row width. onChildDraw also uses this value to
     * decide canCommit.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 0.3f
    }

    /**
     * Clamps dX before both the custom drawing and super, so the row stops at the maximum width
     * while the finger keeps moving.
     */
    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Dragging is not drawn by this callback
        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            return
        }

        buttonState = when {
            (dX > 0) -> {
                ActionButtonsState.LEFT_VISIBLE
            }
            (dX < 0) -> {
                ActionButtonsState.RIGHT_VISIBLE
            }
            else -> {
                ActionButtonsState.GONE
            }
        }
        val itemView: View = viewHolder.itemView
        val width = itemView.width
        // For example, with width 1000 and dX=-500, realdX becomes -400. The sign is kept so the
        // direction survives the clamp.
        val realdX = if (stopAtMaxWidth) {
            val maxSwipeDistance = getSwipeMaxWidth(viewHolder)
            when {
                (dX > 0) -> min(abs(dX), maxSwipeDistance) * 1
                (dX < 0) -> min(abs(dX), maxSwipeDistance) * -1
                else -> dX
            }
        } else dX

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (buttonState != ActionButtonsState.GONE) {
                // Without an event or its docId there is no stored state to show, so nothing is
                // drawn, including the super call below.
                val e = getCurrentEvent(recyclerView, viewHolder) ?: return
                val eventDocId = e.docId ?: return
                val prevMark = MarkStateStore.instance.getState(eventDocId)
                // canCommit compares the unclamped dX with the threshold, so at width 1000 any
                // |dX| of 300 or more counts.
                drawButtons(
                    e,
                    canvas,
                    viewHolder,
                    realdX,
                    ReadStateStore.instance.getState(eventDocId),
                    prevMark,
                    abs(dX) >= width * getSwipeThreshold(viewHolder)
                )
            }
        }
        // Passes realdX so the row's translation matches the drawn buttons. isCurrentlyActive is
        // always passed as false.
        super.onChildDraw(
            canvas,
            recyclerView,
            viewHolder,
            realdX,
            dY,
            actionState,
            false
        )
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Turns off pull-to-refresh while a swipe is in progress so the two gestures do not
        // compete, and turns it back on for any other action state.
        swipeRefreshLayout?.isEnabled = (actionState != ItemTouchHelper.ACTION_STATE_SWIPE)
    }

    companion object {
         fun attachTo(recyclerView: RecyclerView, swipeRefreshLayout: SwipeRefreshLayout? = null ) {
            val context = recyclerView.context
            val markableCardTouchHandle =
                MarkableCardAction(
                    recyclerView,
                    context
                )
            val swipeCallback =
                MarkableCardItemTouchCallback(
                    markableCardTouchHandle,
                    swipeRefreshLayout
                )
            val itemTouchHelper = ItemTouchHelper(swipeCallback)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }
}
