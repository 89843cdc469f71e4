/*
 * Carries a user's role name through a Parcel. writeToParcel writes the nullable name, Creator
 * reads it into a new UserRole, and @JvmField CREATOR exposes that Creator to Android.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

data class UserRole(val name: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(name)

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<UserRole> {
        override fun createFromParcel(parcel: Parcel) = UserRole(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<UserRole>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserRole> = Creator()
    }
}
