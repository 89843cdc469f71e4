/*
 * Holds a publication (id, name, type text and icon) as a Parcelable, and Product, a plain data
 * class that embeds one. writeToParcel writes the long id and then three strings, and Creator
 * reads them back in exactly that order. Adding or reordering a field therefore means changing
 * both sides together, or values land in the wrong properties.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

data class Publication(
    val id: Long = 0,
    val name: String? = null,
    val pubTypeString: String? = null,
    val icon: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(pubTypeString)
        parcel.writeString(icon)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Publication> {
        override fun createFromParcel(parcel: Parcel) =
            Publication(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<Publication>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Publication> = Creator()
    }
}

/**
 * A product on sale (a membership plan); price is in cents.
 */
data class Product(
    val id: Long = 0,
    val displayName: String? = null,
    val description: String? = null,
    val price: Int = 0,
    val priceDesc: String? = null,
    val actionTip: String? = null,
    val actionType: String? = null,
    val publication: Publication? = null
)
