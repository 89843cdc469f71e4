/*
 * Binds an article video item: a cover image, an optional caption and a JzvdStd player inside a
 * container sized to 4:3 of the theme's full width. bind asks the holder whether its "playVideo"
 * event matches this model, then shows either the player or the cover and play button, so a reused
 * view gets the right state back. Tapping play swaps to the player, sets it up with the media
 * source, clicks its start button and reports "playVideo" with the model to the holder.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.JzvdStd
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.theme.ThemeColors
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.sdk27.coroutines.onClick

class ArticleVideoCard(
  parent: ViewGroup,
  /**
   * 事件处理器
   */
  holder: CardHolder<HElement>?
) : ArticleCard(parent, holder) {

  // 全宽大小
  private val fullWidth by lazy {
    // Lazy, so this uses parent.width from the first bind only and keeps that value for the life
    // of the card.
    ThemeColors.instance.widthFor(parent.context, parent.width)
  }

  /**
   * 根据状态更新播放状态
   * @param view 卡片 视图
   */
  private fun updatePlayStatus(view: View, isPlaying: Boolean) {
    // The thumbnail and play button always take the opposite visibility to the player, and any
    // missing view is skipped.
    if (isPlaying) {
      // 播放
      view.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.GONE
      view.findViewById<FloatingActionButton>(R.id.play_btn)?.visibility =
        View.GONE
      view.findViewById<JzvdStd>(R.id.video_player)?.visibility = View.VISIBLE
    } else {
      // 未播放
      view.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.VISIBLE
      view.findViewById<FloatingActionButton>(R.id.play_btn)
        ?.visibility = View.VISIBLE
      view.findViewById<JzvdStd>(R.id.video_player)?.visibility = View.GONE
    }
  }

  override fun bind(view: View, model: HElement, position: Int) {

    // 配置视频封面
    view.findViewById<ImageView>(R.id.thumbnail)?.apply {
      loadImage(model.media?.cover)
    }

    // 根据宽度，计算视频高度
    if (model.media != null) {
      // The container is resized only when media exists, so an item without media keeps the
      // container size from the layout.
      val width = fullWidth
      val lp = view.findViewById<FrameLayout>(R.id.video_container).layoutParams
      lp.width = width
      // Integer maths, so a width of 1080 gives a height of 810, and a width of 1001 gives 750.
      lp.height = width * 3 / 4
    }

    // 计算视频时长，结果暂未使用
    model.media?.duration?.toLong()?.let { sec ->
      DateFormatter.formatTime(sec * 1000)
    }

    // 标题
    view.findViewById<TextView>(R.id.caption)?.visibility =
      if (model.media?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
    // An empty title leaves the caption hidden, and null sets its text to null.
    view.findViewById<TextView>(R.id.caption)?.text = model.media?.title

    // 播放状态
    if (holder?.queryEvent("playVideo")?.isSameItem(model) == true) {
      // Both branches are set because views are reused, and otherwise a row could show the play
      // state of an earlier item.
      updatePlayStatus(view, true)
    } else {
      updatePlayStatus(view, false)
    }

    // 开始播放点击
    view.findViewById<FloatingActionButton>(R.id.play_btn)?.setOnClickListener {

      // 更新播放状态
      updatePlayStatus(view, true)

      // 播放当前的视频
      view.findViewById<JzvdStd>(R.id.video_player)?.setUp(model.media?.source, null)

      // 模拟点击
      view.findViewById<JzvdStd>(R.id.video_player)?.startButton?.performClick()

      // 发送播放事件
      holder?.onEvent("playVideo", model)
    }

    // 播放器点击处理，不做任何操作
    view.findViewById<JzvdStd>(R.id.video_player)?.let {
      it.onClick { }
    }
  }

  /**
   * The layout must hold the thumbnail, play_btn, video_player, video_container and caption ids
   * looked up in bind.
   */
  override fun layoutResId(): Int = R.layout.article_video_item

}
