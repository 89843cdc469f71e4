/*
 * Loads an image with Glide, center-cropped to a size-by-size square with rounded corners. The
 * Drawable goes to a callback rather than into the view, which only ties the load to its
 * lifecycle.
 */
package com.velbelix.masterclass.avatar

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads avatars for the image view, cropped to a square with rounded corners.
 */
class AvatarLoader(private val view: ImageView) {

    fun load(url: String?, size: Int, radius: Int, onLoaded: (Drawable) -> Unit) {
        // RoundedCorners rejects a radius of zero or less, so maxOf turns 0 or a negative radius
        // into 1.
        Glide.with(view).load(url).transform(CenterCrop(), RoundedCorners(maxOf(radius, 1)))
            .into(object : CustomTarget<Drawable>(size, size) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = onLoaded(resource)

                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
    }
}
