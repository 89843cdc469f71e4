/*
 * Invitation holds an invite's ticket, caption, star count and star lists, plus an optional user
 * and owner, and travels between Android components as a Parcelable. writeToParcel writes the
 * fields in declaration order. The nested Creator reads them back in exactly that order, so any
 * change to one side must be mirrored in the other.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable

data class Invitation(
    val id: Long = 0L,
    val ticket: String = "",
    var user: User? = null,
    val caption: String = "",
    val isOpenProfile: Boolean = false,
    val starCount: Int = 0,
    val starListsInfo: List<ListInfo> = emptyList(),
    val owner: User? = null
) : Parcelable {

    class Creator : Parcelable.Creator<Invitation> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // Arguments are positional and consume the parcel in sequence, so their order must
            // match writeToParcel.
            Invitation(
                readLong(),
                readString()!!,
                if (readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
                readString()!!,
                readInt() != 0,
                readInt(),
                mutableListOf<ListInfo>().also { list ->
                    repeat(readInt()) {
                        // The count written before the lists says how many ListInfo entries to
                        // read, and zero gives an empty list.
                        list += ListInfo.CREATOR.createFromParcel(parcel)
                    }
                },
                if (readInt() != 0) User.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<Invitation>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Invitation> = Creator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeLong(id)
            writeString(ticket)
            // A leading 1 or 0 flags whether the optional user follows
            user?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            writeString(caption)
            writeInt(if (isOpenProfile) 1 else 0)
            writeInt(starCount)
            // The size goes first so the reader knows how many entries follow.
            writeInt(starListsInfo.size)
            starListsInfo.forEach { info ->
                info.writeToParcel(this, 0)
            }

            owner?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
        }
    }

    override fun describeContents() = 0
}
