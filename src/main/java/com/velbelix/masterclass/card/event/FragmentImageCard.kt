/*
 * Binds an image card for an Event. It takes the event's image, or its cover if there is no image,
 * and stretches the ImageView to a full width derived from screen width. Its height comes from the
 * image's aspect ratio when the size is known; otherwise the view sizes itself. It then loads the
 * URL and makes a tap open the image's deep link.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.screenSize
import org.jetbrains.anko.sdk27.coroutines.onClick

class FragmentImageCard(parent: ViewGroup, holder: CardHolder<Event>?) :
    EventCard(
        parent,
        holder
    ) {

    /**
     * Computed on first use and reused by later binds of this card.
     */
    private val fullWidth: Int by lazy {
        ThemeColors.instance.widthFor(
            parent.context,
            parent.context.screenSize().width
        )
    }

    override fun bind(view: View, event: Event, position: Int) {
        val imageData = event.image
        val urlImage = imageData?.image ?: imageData?.cover
        if (urlImage != null) {
            if (urlImage.hasSize) {
                view.findViewById<ImageView>(R.id.image).run {
                    layoutParams.apply {
                        width = fullWidth
                        // Multiplying before dividing keeps integer precision: width 1080 and an
                        // 800x600 image give 1080 * 600 / 800 = 810.
                        height = fullWidth * urlImage.height / urlImage.width
                    }
                    adjustViewBounds = false
                }
            } else {
                view.findViewById<ImageView>(R.id.image).run {
                    layoutParams.apply {
                        width = fullWidth
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // With no known size, the view takes its height from the loaded drawable's
                    // proportions.
                    adjustViewBounds = true
                }
            }
            view.findViewById<ImageView>(R.id.image).loadImage(urlImage.url)
        } else {
            view.findViewById<ImageView>(R.id.image).loadImage(null)
        }

        view.findViewById<ImageView>(R.id.image).onClick {

            imageData?.navigateTo?.run {
                // A missing or empty url leaves the tap with no effect.
                if (url != null && url.isNotEmpty()) {
                    DeepLinkIntentFactory(url).open(view.context)
                }
            }
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_image_fragment
    }


}
