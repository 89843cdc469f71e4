/*
 * Carries an organization's id and optional name through a Parcel. writeToParcel writes the long
 * id and then the name, and Creator reads them back in that same order. The @JvmField CREATOR is
 * the static field Android looks up to rebuild one.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

data class Organization(val id: Long = 0L, val name: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Organization> {
        override fun createFromParcel(parcel: Parcel) = Organization(parcel.readLong(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<Organization>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Organization> = Creator()
    }
}
