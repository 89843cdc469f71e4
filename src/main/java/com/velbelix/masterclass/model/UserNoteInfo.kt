/*
 * Bundles a nullable user, a list of users, optional lists of list info and publications, and two
 * word cloud strings, and moves them through an Android Parcel. writeToParcel and
 * Creator.createFromParcel must keep the same field order. Each nullable field gets an int flag
 * first, and each list gets its count first. getWordCloud returns the light or dark string
 * according to the current theme.
 */
package com.velbelix.masterclass.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.velbelix.masterclass.theme.ThemeColors

data class UserNoteInfo (
    var user: User? = null,
    val followedUsers: List<User> = listOf(),
    val starListsInfo: List<ListInfo>? = null,
    val publications: List<Publication>? = null,
    private val wordCloud: String? = null,
    private val wordCloudDark: String? = null
    ): Parcelable {

    class Creator : Parcelable.Creator<UserNoteInfo> {
        override fun createFromParcel(parcel: Parcel): UserNoteInfo {
            // Reads in exactly the order writeToParcel writes: a nonzero flag before starListsInfo
            // means a count follows, e.g. 1, 2 then two ListInfo entries.
            return UserNoteInfo (
                user = if (parcel.readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
                followedUsers = Array(parcel.readInt()){User.CREATOR.createFromParcel(parcel)}.toList(),
                starListsInfo = if (parcel.readInt() != 0) Array(parcel.readInt()){ListInfo.CREATOR.createFromParcel(parcel)}.toList() else null,
                publications = if (parcel.readInt() != 0) Array(parcel.readInt()){Publication.CREATOR.createFromParcel(parcel)}.toList() else null,
                wordCloud = parcel.readString(),
                wordCloudDark = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<UserNoteInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserNoteInfo> = Creator()
    }

    // Picks the word cloud variant that matches the current theme
    fun getWordCloud(context: Context): String? {
        return if (ThemeColors.instance.isDarkMode(context)) wordCloudDark else wordCloud
    }

    override fun describeContents() : Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 1/0 flag tells the reader whether a User follows, since a null user writes nothing
        // else.
        if (user != null) {
            parcel.writeInt(1)
            user?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(followedUsers.size)
        followedUsers.forEach { it.writeToParcel(parcel, 0) }
        if (starListsInfo != null) {
            parcel.writeInt(1)
            parcel.writeInt(starListsInfo.size)
            starListsInfo.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (publications != null) {
            parcel.writeInt(1)
            parcel.writeInt(publications.size)
            publications.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        // writeString and readString carry null themselves, so the word clouds need no flag.
        parcel.writeString(wordCloud)
        parcel.writeString(wordCloudDark)
    }
}
