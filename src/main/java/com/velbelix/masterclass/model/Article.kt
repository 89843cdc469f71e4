package com.velbelix.masterclass.model

import android.os.Parcel
import android.os.Parcelable
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.raml.model.HElement
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

/**
 * 专栏文章对象
 */
data class Article(
    val docId: Long = 0,
    val contentType: String = "",
    val title: String = "",
    val subtitle: String = "",
    val snippet: String? = null,
    val summary: String? = null,
    val author: String = "",
    val images: List<Image>? = null,
    val videos: List<Video>? = null,
    val musics: List<Audio>? = null,
    val webUrl: String? = null,
    val publishDate: Long = 0,
    val docDate: Long = 0,
    val covers: List<Image>? = null,
    val thumbnail: Image? = null,
    val hero: Image? = null,
    val tags: List<String> = emptyList(),
    val writers: List<User> = emptyList(),
    val contentHtml: String? = null,
    val copyrightType: String? = null,
    val packageName: String? = null,
    val textLength: Int = 0,
    val extraInfo: ArticleExtra? = null
) : Parcelable {
    /**
     * Null when covers is null or empty; only the first cover is used.
     */
    val coverUrl: String?
        get() = covers?.firstOrNull()?.url

    val audioUrl: String?
        get() = musics?.firstOrNull()?.url

    /**
     * Multiplies the first track's duration by 1000 and rounds it, so 2.5f gives 2500; a missing
     * list, empty list or null duration gives 0.
     */
    val audioDuration: Int
        get() = (1000f * (musics?.firstOrNull()?.duration ?: 0f)).roundToInt()

    /**
     * Skips logotype tags, so ["LT:x", "News"] gives "News"; null when every tag starts with
     * "LT:".
     */
    val tag: String?
        get() = tags.firstOrNull { !it.startsWith("LT:") }

    val validTags: List<String>
        get() = tags.filter { !it.startsWith("LT:") }

    // Tags prefixed with "LT:" carry the logotype image key
    val logotype: String?
        get() = tags.firstOrNull { it.startsWith("LT:") }?.let {
            "https://upload.example/${it.substring(3)}"
        }

    /**
     * True only for two fixed docId values.
     */
    val supportMultiLanguage: Boolean
        get() = docId == -8372394809810809592 || docId == -1132045136893594334

    // Falls back to docDate when no publish date is set
    val adjustedDate: Long
        get () = if (publishDate == 0L) docDate else publishDate

    val dateString: String
        get() = DateFormatter.format(adjustedDate)

    /**
     * Pay and original articles show the snippet; every other type shows the summary.
     */
    val introOrPreview: String?
        get() = if(isPremium) snippet else summary

    /**
     * False for link, other and authorized, and true for anything else, including null.
     * isTranscode below therefore comes out true only for other and authorized: a link is excluded
     * directly, and every remaining type is already fetched.
     */
    val isFetched: Boolean
        get() = !(isLink || copyrightType == COPYRIGHT_OTHER || copyrightType == COPYRIGHT_AUTHORIZED)

    // 转码文章
    val isTranscode: Boolean
        get() = !(isLink || isFetched)

    val isPremium: Boolean
        get() = copyrightType == COPYRIGHT_PAY || copyrightType == COPYRIGHT_ORIGINAL

    val isLink: Boolean
        get() = copyrightType == COPYRIGHT_LINK

    /**
     * Each image counts as 300 characters of text.
     */
    val isLongArticle: Boolean
        get() {
            val imageCount = images?.size ?: 0
            val length = imageCount * 300 + textLength
            // For example, 10 images and 4000 characters give 7000, which is not long; 12 images
            // and 4000 characters give 7600, which is.
            return length > 7500
        }

    fun contentToElements(): List<HElement> {
        // Null or empty HTML yields an empty list without calling Gson.
        return if(contentHtml.isNullOrEmpty()) emptyList()
        else {
            // An anonymous TypeToken subclass keeps the generic List<HElement> type, so Gson
            // builds HElement items rather than maps.
            val type = object : TypeToken<List<HElement>>(){}.type
            // Keeps only the elements whose prepare() returns true; malformed JSON makes Gson
            // throw.
            Gson().fromJson<List<HElement>>(contentHtml, type).filter {
                it.prepare()
            }
        }
    }

    /**
     * Reads values in the order writeToParcel writes them. Each nullable list is read as a
     * presence flag followed by a size and that many items. The !! reads throw if a null string
     * arrives for a non-null field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readInt().let { size ->
            ArrayList<Image>(size).also { list -> repeat(size) { list.add(Image.CREATOR.createFromParcel(parcel)) } }
        } else null,
        if (parcel.readInt() != 0) parcel.readInt().let { size ->
            ArrayList<Video>(size).also { list -> repeat(size) { list.add(Video.CREATOR.createFromParcel(parcel)) } }
        } else null,
        if (parcel.readInt() != 0) parcel.readInt().let { size ->
            ArrayList<Audio>(size).also { list -> repeat(size) { list.add(Audio.CREATOR.createFromParcel(parcel)) } }
        } else null,
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        if (parcel.readInt() != 0) parcel.readInt().let { size ->
            ArrayList<Image>(size).also { list -> repeat(size) { list.add(Image.CREATOR.createFromParcel(parcel)) } }
        } else null,
        if (parcel.readInt() != 0) Image.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Image.CREATOR.createFromParcel(parcel) else null,
        parcel.createStringArrayList()!!,
        parcel.readInt().let { size ->
            ArrayList<User>(size).also { list -> repeat(size) { list.add(User.CREATOR.createFromParcel(parcel)) } }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        if (parcel.readInt() != 0) ArticleExtra.CREATOR.createFromParcel(parcel) else null
    )

    /**
     * Any field added, removed or reordered here must change the parcel constructor in the same
     * way, or every later read will be misaligned.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(docId)
        parcel.writeString(contentType)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(snippet)
        parcel.writeString(summary)
        parcel.writeString(author)
        // Writes 1, then the size and each image, when the list exists, and 0 alone when it is
        // null. An empty list still writes 1 and 0, so it comes back empty rather than null.
        if (images != null) {
            parcel.writeInt(1)
            parcel.writeInt(images.size)
            images.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (videos != null) {
            parcel.writeInt(1)
            parcel.writeInt(videos.size)
            videos.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (musics != null) {
            parcel.writeInt(1)
            parcel.writeInt(musics.size)
            musics.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(webUrl)
        parcel.writeLong(publishDate)
        parcel.writeLong(docDate)
        if (covers != null) {
            parcel.writeInt(1)
            parcel.writeInt(covers.size)
            covers.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (thumbnail != null) {
            parcel.writeInt(1)
            thumbnail.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (hero != null) {
            parcel.writeInt(1)
            hero.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // Read back by createStringArrayList in the constructor.
        parcel.writeStringList(tags)
        // writers is non-null, so its size is written with no presence flag.
        parcel.writeInt(writers.size)
        writers.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeString(contentHtml)
        parcel.writeString(copyrightType)
        parcel.writeString(packageName)
        parcel.writeInt(textLength)
        if (extraInfo != null) {
            parcel.writeInt(1)
            extraInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Builds each Article through the private parcel constructor.
     */
    class Creator : Parcelable.Creator<Article> {
        override fun createFromParcel(parcel: Parcel): Article {
            return Article(parcel)
        }

        override fun newArray(size: Int): Array<Article?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Article> = Creator()

        const val COPYRIGHT_PUBLIC = "public"
        const val COPYRIGHT_OTHER = "other"
        const val COPYRIGHT_AUTHORIZED = "authorized"
        const val COPYRIGHT_LINK = "link"
        const val COPYRIGHT_PAY = "pay"
        const val COPYRIGHT_ORIGINAL = "original"
    }
}

/**
 * Extra information of an article that the app keeps with it but does not show.
 */
class ArticleExtra() : Parcelable {

    /**
     * Writes nothing, so Article's stream holds only its 1 flag for an extra. If fields are ever
     * added here, createFromParcel must read them in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<ArticleExtra> {
        /**
         * Returns a fresh instance and reads nothing, matching the empty writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = ArticleExtra()

        override fun newArray(size: Int) = arrayOfNulls<ArticleExtra>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArticleExtra> = Creator()
    }
}
