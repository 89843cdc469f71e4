/*
 * Shows the visual board screen, toggles a mark action between two icons, and logs each direct
 * TextView child's height and text once layout has run. The mark state is a local captured by the
 * click listener, so it starts unmarked each time onCreate runs.
 */
package com.velbelix.masterclass.page.base

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.R
import kotlinx.android.synthetic.main.activity_visual_board.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick

class VisualBoardActivity: AppCompatActivity(), AnkoLogger {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visual_board)

        // 标记逻辑
        var markState = false
        action_mark.onClick {
            markState = !markState
            if (markState) {
                action_mark.setIconResource(R.drawable.ic_icon_marked)
                // The nullable cast lets a null icon skip the animation.
                val animatedVectorDrawable: AnimatedVectorDrawable? = action_mark.icon as AnimatedVectorDrawable?
                animatedVectorDrawable?.start()
            } else {
                // Unmarking swaps back without any animation.
                action_mark.setIconResource(R.drawable.ic_icon_mark)
            }
        }

        // 测试文字高度显示
        container.post {
            // Runs inside post so heights are measured rather than zero. Only direct children are
            // checked, not nested TextViews.
            container.children.forEach {
                if (it is TextView) {
                    info {
                        "text view height is ${ThemeColors.instance.format(it.height)} text is ${it.text}"
                    }
                }
            }
        }
    }
}
