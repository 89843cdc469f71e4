/*
 * Binds an image element to its card: it sizes the image view, marks annotated images, loads the
 * picture with Glide and handles taps and the caption. Sizing comes from the image's declared
 * dimensions when present, otherwise from the cached container width with the height following the
 * picture. Any notes add padding and a tinted background. Taps either raise a preview event
 * through the holder or open the image's link.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.raml.ui.MarkableImageView
import com.velbelix.masterclass.ui.TextStyler
import com.velbelix.masterclass.theme.ThemeColors
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.util.isHighlighted

class ArticleImageCard(val parent: ViewGroup, holder: CardHolder<HElement>?) :
  ArticleCard(parent, holder) {

  override fun layoutResId() = R.layout.article_image_item

  // 图片容器的宽度，不一定和图片的尺寸一样，会根据图片的实际尺寸和容器宽度做匹配
  private val imageFullWidth by lazy {
    // Lazy, so this is computed on first bind from parent.width and then cached for the card's
    // lifetime; the parent should already be laid out by then.
    ThemeColors.instance.widthFor(parent.context, parent.width)
  }

  init {
    addBinders(ArticleNoteBinder())

    // Stores the image view under the markable tag so code holding only the container can reach
    // it.
    containerView.setTag(R.id.markable, containerView.findViewById<MarkableImageView>(R.id.image)) // 为了能够高亮点
  }

  override fun bind(view: View, model: HElement, position: Int) {
    super.bind(view, model, position)

    containerView.findViewById<MarkableImageView>(R.id.image).apply {
      this.position = position
      notes = model.notes
      link = model.image?.href
    }


    // 有尺寸时, 装饰图或宽度不超过100的图片按原宽显示, 其余铺满容器宽度
    model.image?.let { image ->
      var width = imageFullWidth
      if (image.hasSize) {
        view.findViewById<ImageView>(R.id.image).run {
          adjustViewBounds = false

          layoutParams.apply {
            // Example: an 80px-wide image stays 80; a 600x400 image in a 360 container becomes 360
            // wide and 360/600*400 = 240 high.
            this.width = if (image.decoration || image.width <= 100) image.width else width
            height = (this.width.toFloat() / image.width * image.height).toInt()
          }
        }
      } else {
        // 设置图片的宽度, 但是高度自适应
        view.findViewById<ImageView>(R.id.image).run {
          // With no known size, adjustViewBounds lets the height follow the loaded picture's
          // aspect ratio.
          adjustViewBounds = true

          layoutParams.apply {
            this.width = width
            height = ViewGroup.LayoutParams.WRAP_CONTENT
          }
        }
      }

      // 只要有标注,负责添加padding,添加底色
      val hasNotes = model.notes.isNotEmpty()
      // Only the first note decides between the highlight and gray background.
      val isHighlight = model.notes.firstOrNull()?.isHighlighted() ?: false
      if (hasNotes) {
        view.findViewById<ImageView>(R.id.image).run {
          setPadding(ThemeColors.instance.dpToPx(4).toInt())
          setBackgroundColor(
            if (isHighlight) {
              ThemeColors.instance.resolveColor(view.context, R.attr.colorQingmang)
            } else {
              ThemeColors.instance.resolveColor(view.context, R.attr.gray7)
            }
          )
        }
      } else {
        view.findViewById<ImageView>(R.id.image).run {
          // Cleared explicitly so a view bound earlier with notes doesn't keep that padding and
          // colour.
          setPadding(0)
          background = null
        }
      }

      if (image.hasSize) {
        // Requests at most twice the display width. For example, a layout width of 360 gives 720,
        // so a 1080-wide CDN image gets "?imageView2/2/w/720" appended unless it already has that
        // query.
        val glideWidth = view.findViewById<ImageView>(R.id.image).layoutParams.width * 2
        val glideHeight = view.findViewById<ImageView>(R.id.image).layoutParams.height
        // An empty source becomes null before loading.
        val source = image.source?.takeIf { it.isNotEmpty() }?.let {
          // 图片最大只请求2倍显示宽度的尺寸
          if (image.width > glideWidth && it.contains(".imgcdn.example")) {
            if (it.contains("?imageView2")) {
              it
            } else {
              "$it?imageView2/2/w/${glideWidth}"
            }
          } else {
            it
          }
        }
        Glide.with(view)
          .load(source)
          .into(view.findViewById<MarkableImageView>(R.id.image))
      } else {
        Glide.with(view)
          .load(image.source)
          .into(view.findViewById<MarkableImageView>(R.id.image))
      }


    }

    //点击大图
    view.findViewById<MarkableImageView>(R.id.image).onClick {
      // With no link, the holder gets a previewImage event. With a link, it is opened only when
      // AppFlags.isInApp() is false; otherwise the tap does nothing.
      if (model.image?.href.isNullOrEmpty()) {
        holder?.onEvent("previewImage", model)
      } else {
        if (!AppFlags.isInApp()){
          DeepLinkIntentFactory(model.image?.href ?: "").open(view.context)
        }
      }
    }

    view.findViewById<TextView>(R.id.caption).apply {
      text = model.image?.title
      // The caption is hidden when the title is null or empty.
      isVisible = !model.image?.title.isNullOrEmpty()

    }

    TextStyler.instance.style(view.findViewById(R.id.caption))
  }
}
