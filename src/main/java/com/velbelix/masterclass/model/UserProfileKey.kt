/*
 * Wraps a nullable ticket string so it can travel in an Intent or a Bundle. writeToParcel writes
 * the one string, and Creator reads it back; Android finds Creator through the @JvmField CREATOR.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

data class UserProfileKey(val ticket: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(ticket)

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<UserProfileKey> {
        override fun createFromParcel(parcel: Parcel) = UserProfileKey(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<UserProfileKey>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserProfileKey> = Creator()
    }
}
