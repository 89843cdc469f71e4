/*
 * Parcels the single nullable badge string. writeToParcel writes it and Creator reads it back into
 * a new UserForm. @JvmField makes CREATOR the static field Android looks for when unparcelling.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Extra profile fields of a user; the profile card shows the badge.
 */
data class UserForm(val badge: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(badge)

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<UserForm> {
        override fun createFromParcel(parcel: Parcel) = UserForm(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<UserForm>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserForm> = Creator()
    }
}
