/*
 * Describes a list that users subscribe to. It can show its own icon and audio badge in views, and
 * is Parcelable by hand with a fixed field order.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.velbelix.masterclass.util.toVisibility

/**
 * A list (column, podcast or feed) that articles belong to and users subscribe to.
 */
data class ListInfo(
    val id: String = "",
    val listId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val tagline: String? = null,
    val icon: String? = null,
    val url: String? = null,
    val contentType: String? = null,
    val subscriberNumber: Int = 0,
    val hasUnread: Boolean = false
) : Parcelable {

    /**
     * Shows the list's icon, and the badge for lists that are listened to.
     */
    fun bindToImageView(icon: ImageView, badge: View) {
        // Glide loads the icon url into the image view, tied to that view's lifecycle.
        Glide.with(icon).load(this.icon).into(icon)
        // The badge is shown only for contentType "audio" or "podcast"; a null or other type hides
        // it.
        badge.visibility = (contentType == "audio" || contentType == "podcast").toVisibility()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(listId)
            writeString(name)
            writeString(description)
            writeString(tagline)
            writeString(icon)
            writeString(url)
            writeString(contentType)
            writeInt(subscriberNumber)
            // hasUnread goes last, as an int, 1 or 0.
            writeInt(if (hasUnread) 1 else 0)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<ListInfo> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            ListInfo(
                readString()!!,
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readInt(),
                readInt() != 0
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ListInfo>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListInfo> = Creator()
    }
}
