/*
 * Binds one MediaPlaylistItem into a lesson card view, picking background, padding and title style
 * from a CardConfig, then filling cover, duration, progress, a summary line, a badge and a
 * description, and wiring a click. The optional CardHolder is both read from, through queryEvent
 * for "playVideo" and "latestVideo", and written to, through onEvent on click. Constructor flags
 * stay fixed per binder and choose the summary variant and whether a badge may appear. bind sets
 * visibility on every path for the divider, duration, meta, badge and desc views, so the same view
 * can be rebound for another item.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.CardConfig
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.MediaPlaylistItem

import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * With a null holder there is no playing or last-watched state and clicks do nothing; because
 * needPlayingState defaults to false, the badge stays hidden by default even though showBadge is
 * true.
 */
class CourseLessonBinder(
    private val holder: CardHolder<MediaPlaylistItem>? = null,
    private val needPlayingState: Boolean = false,
    private val showAuthor: Boolean = false,
    private val showDetail: Boolean = false,
    private val showBadge: Boolean = true,
    private val showDurationBadge: Boolean = true
) {

    /**
     * The config comes from the item first, then from courseEvent, else a default with attachStyle
     * "attachListDetail"; courseEvent also supplies the article title and writer for the summary.
     */
    fun bind(view: View, mediaItem: MediaPlaylistItem, courseEvent: Event? = null) {
        // 读取界面控制参数
        val cardConfig = mediaItem.cardConfig ?: courseEvent?.cardConfig ?: CardConfig(attachStyle = "attachListDetail")
        
        // 判定是否为正在播放
        val currentVideo = holder?.queryEvent("playVideo")
        mediaItem.isSame(currentVideo)
        
        // 卡片容器背景
        if (cardConfig.backgroundStyle == "none") {
            // "none" is tested first, so it wins over any attachStyle.
            view.background = null
        } else if (cardConfig.backgroundStyle == "recent" || 
            cardConfig.attachStyle == "attachListNormal" || 
            cardConfig.attachStyle == "attachCover"
        ) {
            // The compact background is used for backgroundStyle "recent", and also for
            // attachListNormal or attachCover whatever their backgroundStyle is.
            view.setBackgroundResource(R.drawable.dayu_card_recent_background)
        } else {
            view.setBackgroundResource(R.drawable.dayu_card_gray_background)
        }
        // 分隔线
        val divider = view.findViewById<View>(R.id.divider)
        // A null hasDivider counts as false and hides the divider.
        divider.visibility = (cardConfig.hasDivider ?: false).toVisibility()
        // 内边距控制
        val padding = ThemeColors.instance.spacing(view.context)
        // With a spacing of 8, a divider card gets padding (0, 8, 0, 0), an attachListDetail card
        // without a divider gets 16 on every side, and any other card gets 8.
        if (cardConfig.hasDivider == true) {
            view.setPadding(0, padding, 0, 0)
        } else {
            if (cardConfig.attachStyle == "attachListDetail") {
                view.setPadding(padding * 2, padding * 2, padding * 2, padding * 2)
            } else {
                view.setPadding(padding, padding, padding, padding)
            }
        }
        // 标题内容
        view.findViewById<TextView>(R.id.title).apply {
            text = mediaItem.title
        }
        // Both branches set the color, so a rebound view never keeps the previous item's title
        // color.
        if (mediaItem.isCompleted) {
            // 改成更浅的颜色
            view.findViewById<TextView>(R.id.title).setTextColor(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.gray40
                )
            )
        } else {
            view.findViewById<TextView>(R.id.title).setTextColor(
                ThemeColors.instance.resolveColor(
                    view.context,
                    R.attr.colorOnCanvas
                )
            )
        }
        // 标题行数控制
        view.findViewById<TextView>(R.id.title).apply {
            // Uses the same compact conditions as the background choice, so compact cards show one
            // title line and the others show two.
            maxLines = if (cardConfig.attachStyle == "attachCover" || cardConfig.attachStyle == "attachListNormal" || cardConfig.backgroundStyle == "recent") {
                1
            } else {
                2
            }
        }
        // 时长内容
        val duration = DateFormatter.formatTime(mediaItem.durationSeconds * 1000L)
        // 观看进度
        val progress = (mediaItem.progress * 100).toInt()
        // 封面图片
        view.findViewById<ImageView>(R.id.cover).loadImage(mediaItem.cover, ImageLoadOptions.Builder().apply {
            circleCrop = true
            cornerRadius = 2
        }.build())
        // 时长显示
        view.findViewById<TextView>(R.id.duration).apply {
            // durationSeconds is multiplied by 1000L before formatting, so 90 seconds are passed
            // in as 90000 ms.
            text = duration
        }
        // 观看进度
        view.findViewById<ProgressBar>(R.id.progress).apply {
            // The fraction is scaled and truncated, so 0.456 becomes 45, which matches the
            // ProgressBar default max of 100.
            this.progress = progress
        }
        // 时长区域的显示控制
        view.findViewById<TextView>(R.id.duration).apply {
            // The duration text is still set when this flag hides it.
            visibility = showDurationBadge.toVisibility()
        }
        // 末尾文案构成
        val summaryParts = mutableListOf<String?>()
        // Only one summary variant applies: showAuthor takes priority over showDetail, which takes
        // priority over the default of article title plus tag.
        if (showAuthor) {
            // 作者名字
            courseEvent?.article?.writers?.firstOrNull()?.let { author ->
                summaryParts.add(author.name)
            }
        } else if (showDetail) {
            // 上次观看信息
            summaryParts.add("上次观看" + " 至第1节课" + duration)
        } else {
            // In the default variant the article title comes first, followed by at most one tag:
            // trailer, then sample, then a non-empty label.
            courseEvent?.article?.title?.run {
                summaryParts.add(this)
            }
            if (mediaItem.isTrailer) {
                summaryParts.add("预告")
            } else if (mediaItem.isSample) {
                summaryParts.add("试看")
            } else {
                if (mediaItem.label.isNullOrEmpty().not()) {
                    summaryParts.add(mediaItem.label)
                }
            }
        }
        // If there are no parts, for example when showAuthor is set and the event has no writers,
        // the meta line is hidden.
        if (summaryParts.isEmpty()) {
            view.findViewById<TextView>(R.id.meta).apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<TextView>(R.id.meta).apply {
                // An article title with a sample tag renders as "title · sample tag".
                text = summaryParts.joinToString(" · ")
                visibility = View.VISIBLE
            }
        }
        // 标签状态
        if (!showBadge || !needPlayingState) {
            // A badge is considered only when both showBadge and needPlayingState are true.
            view.findViewById<TextView>(R.id.badge).apply {
                visibility = View.GONE
            }
        } else {
            // 当前播放卡片和上次播放卡片的联动
            if (currentVideo != null) {
                // While any video is playing, no card shows the last-watched badge, this one
                // included.
                view.findViewById<TextView>(R.id.badge).apply {
                    visibility = View.GONE
                }
            } else {
                val latestVideo = holder?.queryEvent("latestVideo")
                // Only the card whose item matches latestVideo gets the badge, in the gray style.
                if (latestVideo?.isSame(mediaItem) == true) {
                    view.findViewById<TextView>(R.id.badge).apply {
                        updateBadge(this, "上次看到", false)
                    }
                } else {
                    view.findViewById<TextView>(R.id.badge).apply {
                        visibility = View.GONE
                    }
                }
            }
        }
        // 附加描述
        if (mediaItem.desc.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.desc).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.desc).apply {
                text = mediaItem.desc
                // The description is shown only for attachListDetail cards, even when text is
                // present.
                visibility = (cardConfig.attachStyle == "attachListDetail").toVisibility()
            }
        }
        // 整体点击
        view.onClick {
            // Passes this item to the holder as a "playVideo" event.
            holder?.onEvent("playVideo", mediaItem)
        }
    }

    // 标签的显示变化
    private fun updateBadge(badge: TextView, text: String?, isPrimary: Boolean) {
        // Empty or null text hides the badge; otherwise isPrimary selects a matching background
        // and text color pair, and then the text is set and the badge is shown.
        if (text.isNullOrEmpty()) {
            badge.visibility = View.GONE
        } else {
            if (isPrimary) {
                badge.setBackgroundResource(R.drawable.badge_secondary_round_background)
                badge.setTextColor(
                    ThemeColors.instance.resolveColor(
                        badge.context,
                        R.attr.colorOnSecondary
                    )
                )
            } else {
                badge.setBackgroundResource(R.drawable.badge_gray_round_background)
                badge.setTextColor(
                    ThemeColors.instance.resolveColor(
                        badge.context,
                        R.attr.colorOnCanvas
                    )
                )
            }
            badge.text = text
            badge.visibility = View.VISIBLE
        }
    }
}
