/*
 * Draws a row of page indicator dots for a swiper. bind takes the page count as its model and
 * rebuilds one ImageView per page, all inactive. refreshIndicator later marks a single dot as
 * selected. updateImageState sets each dot's drawable and size: the active dot is 11dp wide and
 * the inactive dots are 5dp, all 5dp tall with a 4dp end margin. refreshIndicator only sees dots
 * that bind has already created.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card

class SwiperNormalIndicatorCard(val parent: ViewGroup, holder: CardEventListener<Int>?) :
    Card<Int>(parent, holder) {
    override fun layoutResId(): Int {
        return R.layout.card_swiper_indicator
    }

    override fun bind(view: View, size: Int, position: Int) {
        val indicatorList = view.findViewById<LinearLayout>(ViewIds.indicator_list)
        // Clearing first keeps a rebind from stacking new dots after the old ones; a size of zero
        // leaves the row empty.
        indicatorList.removeAllViewsInLayout()
        for (i in 0 until size) {
            val indicator = ImageView(view.context)
            indicatorList.addView(indicator)
            // addView without explicit params gives the child the LinearLayout's default params,
            // which makes this cast hold.
            val lp = indicator.layoutParams as LinearLayout.LayoutParams
            lp.height = ThemeColors.instance.dpToPx(5).toInt()
            lp.marginEnd = ThemeColors.instance.dpToPx(4).toInt()
            updateImageState(indicator, false)
        }
    }

    fun refreshIndicator(view: View, position: Int) {
        val indicatorList = view.findViewById<LinearLayout>(R.id.indicator_list)
        for ((i, indicator) in indicatorList.children.withIndex()) {
            if (indicator is ImageView) {
                // The position is 1-based: position 3 selects the child at index 2, and position 0
                // or any value above the dot count selects none.
                updateImageState(indicator, i + 1 == position)
            }
        }
    }

    fun updateImageState(image: ImageView, isSelect: Boolean) {
        image.setImageResource(
            if (isSelect) {
                R.drawable.swiper_selector_active
            } else {
                R.drawable.swiper_selector_inactive
            }
        )
        // The existing params are changed in place, so each dot keeps the same params object
        // between state changes.
        val lp = image.layoutParams as LinearLayout.LayoutParams
        lp.width = ThemeColors.instance.dpToPx(if (isSelect) 11 else 5).toInt()
        lp.height = ThemeColors.instance.dpToPx(5).toInt()
        lp.marginEnd = ThemeColors.instance.dpToPx(4).toInt()

    }

}
