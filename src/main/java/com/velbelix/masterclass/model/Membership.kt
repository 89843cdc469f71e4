/*
 * Holds an account's membership level and optional pro-plus end time, in milliseconds as compared
 * with System.currentTimeMillis. It is Parcelable, with a presence flag before the optional long.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An account's membership. Only a pro-plus level has an end date; it is expired once that date
 * has passed or when it has none.
 */
data class Membership(
    val level: String? = null,
    val proPlusExpiredTime: Long? = null
) : Parcelable {

    fun isProPlus() = level == LEVEL_PRO_PLUS

    /**
     * A pro-plus level also counts as pro.
     */
    fun isPro() = level == LEVEL_PRO || isProPlus()

    /**
     * A null end time is read as 0, so isExpired is true for it.
     */
    fun isExpired() = (proPlusExpiredTime ?: 0L) < System.currentTimeMillis()

    /**
     * Both conditions are needed: the level must be pro-plus and the end time still in the future.
     */
    fun isValidProPlus() = isProPlus() && !isExpired()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(level)
        // A 1 flag precedes the long when an end time exists; otherwise only a 0 is written, and
        // no long.
        proPlusExpiredTime?.also {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Membership> {
        override fun createFromParcel(parcel: Parcel) = Membership(
            parcel.readString(),
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readLong() }
        )

        override fun newArray(size: Int) = arrayOfNulls<Membership>(size)
    }

    companion object {
        const val LEVEL_PRO = "pro"
        const val LEVEL_PRO_PLUS = "pro_plus"

        @JvmField
        val CREATOR: Parcelable.Creator<Membership> = Creator()
    }
}
