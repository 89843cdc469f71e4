/*
 * Holds a user's profile and account data, works out visibility, binding state and share URLs from
 * those fields, and flattens itself to and from an Android Parcel by hand. writeToParcel and the
 * Parcel constructor must stay in step: the constructor reads values in exactly the order they are
 * written. Each nullable object or number is preceded by an int flag, 1 if present and 0 if null,
 * and the organizations list is preceded by its size. isSelf, and so userPosterUrl, depend on the
 * user id that AccountManager currently reports.
 */
package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable
import com.velbelix.masterclass.account.AccountManager

data class User(
    val uid: Long = 0,
    val type: Int = USER_TYPE_DEVICE,
    val userName: String? = null,
    var avatar: String? = null,
    val name: String = "",
    val desc: String? = null,
    val intro: String? = null,
    val openid: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val updatedTimestamp: Long = 0,
    val likeCount: Int = 0,
    val markCount: Int = 0,
    val openCount: Int = 0,
    val totalReadWord: Int = 0,
    val totalMarkWord: Int = 0,
    var hasProfilePermission: Boolean? = false,
    var isFollowed: Boolean = true,
    var followeeCount: Int = 0,
    val followerCount: Int = 0,
    val subscribedNumber: Int = 0,
    val openType: String = USER_TYPE_PRIVATE,
    var hasUnread: Boolean = false,
    val relation: String? = null,
    val role: UserRole? = null,
    val identity: String? = null,
    val memberNo: String? = null,
    var token: String? = null,
    var hasPermission: Boolean = false,
    var membership: Membership? = null,
    var isVip: Boolean = false,
    var vipExpiredTime: Long = 0,
    val extra: UserForm? = null,
    val organizations: List<Organization> = listOf(),
    var organization: Organization? = null,
    var likeIndex: Double? = null,
    var userProfileKey: UserProfileKey? = null,
    var points: Int? = 10
) : Parcelable {

    /**
     * Prefixes the uid with "O", so uid 42 gives "O42".
     */
    val listId get() = "O$uid"

    /**
     * False for both a null avatar and an empty string.
     */
    val hasAvatar get() = !avatar.isNullOrEmpty()

    /**
     * openType is compared against the three string constants, so any other value makes isPublic,
     * isProtected and isPrivate all false.
     */
    val isPublic: Boolean get() = openType == USER_TYPE_PUBLIC
    val isProtected: Boolean get() = openType == USER_TYPE_PROTECTED
    val isPrivate: Boolean get() = openType == USER_TYPE_PRIVATE

    val rssUrl: String?
        get() {
            // Only public users get a feed URL; protected and private users get null.
            return if (isPublic) "https://web.example/users/$uid/feed/" else null
        }

    /**
     * Chooses between two URL forms using isSelf, so the result changes with the signed-in
     * account, not just with this object's fields.
     */
    val userPosterUrl
        get() = if (isSelf)
            "http://api.web.example/image2/share/app/user2/${uid}/s/ticket__1"
        else
            "http://api.web.example/image2/share/app/user2/${uid}/s"

    /**
     * Uses userName whenever it is non-null, even if it is empty, and falls back to the numeric
     * uid only when userName is null.
     */
    val userProfileUrl
        get() = "https://web.example/users/${userName ?: uid}"

    /**
     * Any relation other than exactly "none" counts as subscribed, including a null relation.
     */
    val isSubscribed
        get() = relation != "none"

    /**
     * Compares only a chosen subset of fields, unlike the data-class equals, so users that differ
     * only in counts such as likeCount, or in token, membership or isVip, still count as the same.
     * A null argument returns false.
     */
    fun isSame(user: User?): Boolean {
        user ?: return false
        return this.uid == user.uid &&
                this.type == user.type &&
                this.name == user.name &&
                this.desc == user.desc &&
                this.avatar == user.avatar &&
                this.openid == user.openid &&
                this.phone == user.phone &&
                this.openType == user.openType &&
                this.email == user.email &&
                this.followerCount == user.followerCount &&
                this.followeeCount == user.followeeCount &&
                this.subscribedNumber == user.subscribedNumber
    }

    /**
     * Returns false when AccountManager has no user id, so nobody counts as self while signed out.
     */
    val isSelf
        get() = AccountManager.instance.getUserId()?.let {
            uid == it
        } ?: false

    /**
     * The default uid of 0 marks a user that has not been loaded.
     */
    val isValid
        get() = uid != 0L

    /**
     * True if the account type is phone or a phone number is present, so a device user (type 0)
     * with a phone number still counts as bound.
     */
    val isBindingPhone: Boolean
        get() = type == USER_TYPE_PHONE || !phone.isNullOrEmpty()

    val isBindingWechat: Boolean
        get() = type == USER_TYPE_WECHAT || !openid.isNullOrEmpty()

    val isBindingAppleID: Boolean
        get() = type == USER_TYPE_APPLE || !email.isNullOrEmpty()

    companion object {
        const val USER_TYPE_DEVICE = 0
        const val USER_TYPE_APPLE = 3
        const val USER_TYPE_PHONE = 1
        const val USER_TYPE_WECHAT = 2

        const val USER_TYPE_PRIVATE = "private"
        const val USER_TYPE_PROTECTED = "protected"
        const val USER_TYPE_PUBLIC = "public"

        @JvmField
        val CREATOR: Parcelable.Creator<User> = Creator()
    }

    /**
     * Reads in the same order that writeToParcel writes. For nullable values, the presence int is
     * read first and the value is read only when that flag is non-zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { UserRole.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt().takeIf { it != 0 }?.let { Membership.CREATOR.createFromParcel(parcel) },
        parcel.readInt() != 0,
        parcel.readLong(),
        parcel.readInt().takeIf { it != 0 }?.let { UserForm.CREATOR.createFromParcel(parcel) },
        arrayListOf<Organization>().let { list ->
            val size = parcel.readInt()
            // The size read just before this decides how many Organization records are taken from
            // the parcel.
            repeat(size) {
                list.add(Organization.CREATOR.createFromParcel(parcel))
            }
            list
        },
        parcel.readInt().takeIf { it != 0 }?.let { Organization.CREATOR.createFromParcel(parcel) },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readDouble() },
        parcel.readInt().takeIf { it != 0 }?.let { UserProfileKey.CREATOR.createFromParcel(parcel) },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }
    )

    /**
     * Any field added, removed or reordered here must be changed in the same position in the
     * Parcel constructor, or every later read is shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(uid)
            writeInt(type)
            writeString(userName)
            writeString(avatar)
            writeString(name)
            writeString(desc)
            writeString(intro)
            writeString(openid)
            writeString(phone)
            writeString(email)
            writeLong(updatedTimestamp)
            writeInt(likeCount)
            writeInt(markCount)
            writeInt(openCount)
            writeInt(totalReadWord)
            writeInt(totalMarkWord)
            // Stores the nullable Boolean as three states: a single 0 for null, otherwise 1
            // followed by 1 or 0 for the value.
            hasProfilePermission?.also {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)
            writeInt(if (isFollowed) 1 else 0)
            writeInt(followeeCount)
            writeInt(followerCount)
            writeInt(subscribedNumber)
            writeString(openType)
            writeInt(if (hasUnread) 1 else 0)
            writeString(relation)
            role?.also {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            writeString(identity)
            writeString(memberNo)
            writeString(token)
            writeInt(if (hasPermission) 1 else 0)
            membership?.also {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            writeInt(if (isVip) 1 else 0)
            writeLong(vipExpiredTime)
            extra?.also {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            // The count is written first so the reader knows how many Organization records follow.
            writeInt(organizations.size)
            organizations.forEach {
                it.writeToParcel(this, 0)
            }
            organization?.also {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            likeIndex?.also {
                writeInt(1)
                writeDouble(it)
            } ?: writeInt(0)
            userProfileKey?.also {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)

            // A null points value is written as a single 0 and reads back as null, not as the
            // default of 10.
            points?.also {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
        }
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        /**
         * Returns an array filled with nulls for the Parcelable framework to fill in.
         */
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }


}
