/*
 * Defines the media value types (image, video, audio). Each is Parcelable by hand. writeToParcel
 * and Creator.createFromParcel must write and read the same fields in the same order and types;
 * any field added to one must be added to the other at the same place.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An image: url to show, source (the original), its size when known, and the link it opens.
 */
data class Image(
    val url: String? = null,
    val source: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val hasSize: Boolean = false,
    val decoration: Boolean = false,
    val title: String? = null,
    val href: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(url)
            writeString(source)
            writeInt(width)
            writeInt(height)
            // Booleans travel as ints, 1 or 0; the reader takes any nonzero int as true.
            writeInt(if (hasSize) 1 else 0)
            writeInt(if (decoration) 1 else 0)
            writeString(title)
            writeString(href)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // The argument order matches the write order: url, source, width, height, hasSize,
            // decoration, title, href.
            Image(readString(), readString(), readInt(), readInt(), readInt() != 0, readInt() != 0, readString(), readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<Image>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = Creator()
    }
}

/**
 * A video; duration in seconds.
 */
data class Video(
    val url: String? = null,
    val title: String? = null,
    val cover: String? = null,
    val duration: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(title)
        parcel.writeString(cover)
        // Duration is written as an int, after the three strings.
        parcel.writeInt(duration)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel) =
            Video(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<Video>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = Creator()
    }
}

/**
 * An audio track; duration in seconds.
 */
data class Audio(val url: String? = null, val duration: Float = 0f) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // Duration is written as a float, so fractional seconds survive the parcel.
        parcel.writeFloat(duration)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Audio> {
        override fun createFromParcel(parcel: Parcel) = Audio(parcel.readString(), parcel.readFloat())

        override fun newArray(size: Int) = arrayOfNulls<Audio>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Audio> = Creator()
    }
}
