/*
 * Binds a compact promotional card: after the base bind, it fills the tip text and sets up a main
 * action button and a close button from the event's jumbotron data. actionType chooses what the
 * main button does. enableClose decides whether the close button is shown or the main button gets
 * a bottom margin instead. When jumbotron is null, only the base binding runs.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.google.android.material.button.MaterialButton
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 跳推荐卡片
 * - 字段：jumbotron
 *      - jumbotron字段不为空时绑定卡片
 *          - tip → text
 *          - actionTip按钮文案 → action_main的text，缺省为资源文案
 *          - actionType 1/2按钮类型 → action_main的点击行为，其他值隐藏按钮
 *          - enableClose 是否显示关闭按钮 → action_secondary是否显示，点击回调事件 hideCard
 */
class JumbotronCompactCard constructor(parent: ViewGroup, holder: CardHolder<Event>?) :
    EventCard(parent, holder) {

    override fun layoutResId(): Int {
        return R.layout.card_jumbotron_compact
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        event.jumbotron?.apply {
            view.findViewById<TextView>(ViewIds.tip).text = tip
            // Each branch sets action_main's visibility explicitly, so a reused view shows or
            // hides the button as this event requires. A null actionTip falls back to a string
            // resource chosen per type.
            when (actionType) {
                // 前往订阅
                1 -> {
                    view.findViewById<TextView>(ViewIds.action_main).apply {
                        visibility = View.VISIBLE
                        text = actionTip ?: view.context.getString(R.string.action_goto_subscribe)
                        onClick {
                            view.context.startActivity(DeepLinkIntentFactory.subscribeIntent(view.context))
                        }
                    }
                }
                // 申请认证：打开文章
                2 -> {
                    view.findViewById<TextView>(ViewIds.action_main).apply {
                        visibility = View.VISIBLE
                        text = actionTip ?: view.context.getString(R.string.hint_apply_pioneer)
                        onClick {
                            // The click passes one fixed constant to openArticle, the same for
                            // every card of this type.
                            openArticle(view.context, -5060603217079050168L)
                        }
                    }
                }
                else -> {
                    view.findViewById<TextView>(ViewIds.action_main).visibility = View.GONE
                }
            }
            // Closing is handed to the holder as a "hideCard" event carrying this event; with no
            // holder the click does nothing.
            if (enableClose) {
                view.findViewById<MaterialButton>(ViewIds.action_secondary).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(ViewIds.action_secondary).onClick {
                    holder?.onEvent("hideCard", event)
                }
            } else {
                view.findViewById<MaterialButton>(ViewIds.action_secondary).visibility = View.GONE
                // Without the close button, action_main gets a subGrid8 bottom margin. The cast
                // requires its layout params to be MarginLayoutParams, or it throws
                // ClassCastException.
                view.findViewById<TextView>(ViewIds.action_main).apply {
                    val lp = this.layoutParams as ViewGroup.MarginLayoutParams
                    lp.bottomMargin = ThemeColors.instance.dimenPx(R.dimen.subGrid8)
                }
            }
        }
    }
}
