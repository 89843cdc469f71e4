/*
 * Holds the signed-in account and writes it to a Parcel by hand. Each nullable object is preceded
 * by an int marker, 1 when present and 0 when absent, and booleans are written as ints. Creator
 * reads the same fields in the same order.
 */
package com.velbelix.masterclass.account

import android.os.Parcel
import android.os.Parcelable
import com.velbelix.masterclass.model.Membership
import com.velbelix.masterclass.model.User

/**
 * The signed-in account as the server returns it and as it is kept in preferences (JSON).
 */
data class AccountInfo(
    val user: User? = null,
    val token: String? = null,
    val membership: Membership? = null,
    val isBindingWechat: Boolean = false,
    val isBindingPhone: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        user?.also {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(token)
        membership?.also {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (isBindingWechat) 1 else 0)
        parcel.writeInt(if (isBindingPhone) 1 else 0)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<AccountInfo> {
        /**
         * Reads must match writeToParcel's order exactly. For a null user the marker 0 is read and
         * no User is read, so the next read is the token string.
         */
        override fun createFromParcel(parcel: Parcel) = AccountInfo(
            parcel.readInt().takeIf { it != 0 }?.let { User.CREATOR.createFromParcel(parcel) },
            parcel.readString(),
            parcel.readInt().takeIf { it != 0 }?.let { Membership.CREATOR.createFromParcel(parcel) },
            parcel.readInt() != 0,
            parcel.readInt() != 0
        )

        override fun newArray(size: Int) = arrayOfNulls<AccountInfo>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountInfo> = Creator()
    }
}
