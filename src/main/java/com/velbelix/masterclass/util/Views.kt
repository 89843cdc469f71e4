/*
 * Extensions for images, visibility, spans and text. loadImage sends a url through Glide with an
 * optional circle crop and rounded corners converted from dp, and setAvatar uses it for account
 * avatars. The span helpers append text and mark it with exclusive spans, and the string helpers
 * format numbers, percents and urls.
 */
package com.velbelix.masterclass.util

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.theme.ThemeColors
import kotlin.math.roundToInt

/**
 * How an image is shown: cropped to a circle, or with rounded corners (in dp).
 */
class ImageLoadOptions(val circleCrop: Boolean, val cornerRadius: Int) {
    /**
     * The builder starts with no circle crop and no corner radius, so build() with nothing set
     * loads the image unchanged.
     */
    class Builder {
        var circleCrop = false
        var cornerRadius = 0

        fun build() = ImageLoadOptions(circleCrop, cornerRadius)
    }
}

/**
 * A null options or a zero radius applies no transformation; a circle crop and a radius may both
 * apply, in that order.
 */
fun ImageView.loadImage(url: String?, options: ImageLoadOptions? = null) {
    var request = Glide.with(this).load(url)
    if (options?.circleCrop == true) request = request.apply(RequestOptions.circleCropTransform())
    if (options != null && options.cornerRadius > 0) {
        // The radius is given in dp and becomes pixels, cut down to a whole number, before Glide
        // rounds the bitmap.
        request = request.apply(RequestOptions.bitmapTransform(RoundedCorners(ThemeColors.instance.dpToPx(options.cornerRadius).toInt())))
    }
    request.into(this)
}

/**
 * The account's avatar, in a circle.
 */
fun ImageView.setAvatar(account: AccountInfo?) =
    loadImage(account?.user?.avatar, ImageLoadOptions.Builder().apply { circleCrop = true }.build())

/**
 * False gives GONE, not INVISIBLE, so a hidden view gives up its space in the layout.
 */
fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

/**
 * A null id gives "", not "null".
 */
fun toIdString(id: Long?): String = id?.toString() ?: ""

/**
 * Inflates the layout as a child of this group, without adding it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, this, false)

/**
 * Width and height are the current display metrics in pixels, so they swap when the screen
 * rotates.
 */
fun Context.screenSize(): Size = resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }

/**
 * Exclusive flags keep text added at either edge outside the span.
 */
fun Spannable.setSpan(span: Any, start: Int, end: Int) = setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

/**
 * Appends the text, in bold when strong.
 */
fun SpannableStringBuilder.appendText(context: Context, text: CharSequence?, strong: Boolean = false): SpannableStringBuilder {
    // The bold span starts at the old length, so only the newly appended text is bold; null text
    // appends nothing.
    val start = length
    append(text ?: "")
    if (strong) setSpan(StyleSpan(Typeface.BOLD), start, length)
    return this
}

/**
 * A fraction (0.256) as a whole percent (26).
 */
fun roundPercent(fraction: Float): Int = (fraction * 100).roundToInt()

/**
 * The number with its thousands separated: 12345 with " " gives "12 345".
 */
fun Int.formatNumber(separator: String): String =
    toString().reversed().chunked(3).joinToString(separator).reversed()

/**
 * A null string shows as "", not "null".
 */
fun String?.toDisplayText(): String = this ?: ""

fun String.removeQueryParam(name: String): String {
    val uri = Uri.parse(this)
    // Without the parameter the string is returned untouched, so its encoding is never rebuilt.
    if (uri.getQueryParameter(name) == null) return this
    return uri.buildUpon().clearQuery().apply {
        // Other keys keep all their values, grouped by key: removing b from "a=1&b=2&a=3" gives
        // "a=1&a=3".
        uri.queryParameterNames.filter { it != name }.forEach { key ->
            uri.getQueryParameters(key).forEach { appendQueryParameter(key, it) }
        }
    }.build().toString()
}
