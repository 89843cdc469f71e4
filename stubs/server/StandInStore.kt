// Stand-in for the remote API server's database: what data.json provides (users, lists, articles,
// notes, topics, products...) plus what requests record (accounts and tokens, follows, marks,
// reads, history, votes, new notes, uploads, orders). StandInView turns these records into the
// JSON objects the app reads (Event, Article, Note, Topic, User, ListInfo, Product, AccountInfo).
package com.velbelix.masterclass.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

internal class StandInStore(file: File) {
    val data: JsonObject = JsonParser.parseString(file.readText()).asJsonObject
    val users = LinkedHashMap<Long, JsonObject>()
    val lists = LinkedHashMap<String, JsonObject>()
    val publications = HashMap<Long, JsonObject>()
    val articles = LinkedHashMap<Long, JsonObject>()
    val notes = LinkedHashMap<Long, JsonObject>()
    val topics = LinkedHashMap<Long, JsonObject>()
    val products = LinkedHashMap<Long, JsonObject>()
    val votes = HashMap<Long, LinkedHashMap<Long, Long>>()   // topic id -> uid -> option id (vote) or 1/2 (choice)
    val follows = HashMap<Long, LinkedHashSet<Long>>()       // uid -> uids followed
    val followLog = mutableListOf<LongArray>()               // follower, followed, time
    val marks = HashMap<Long, LinkedHashSet<Long>>()         // doc id -> uids who marked it
    val reads = HashMap<Long, MutableSet<Long>>()            // uid -> doc ids read
    val history = HashMap<Long, MutableList<Long>>()         // uid -> doc ids fetched, newest first
    val finished = HashMap<Long, MutableSet<Long>>()         // doc id -> uids (0 = anonymous)
    val feeds = HashMap<Long, JsonArray>()                   // uid -> imported feeds
    val orders = mutableListOf<JsonObject>()
    val tokens = HashMap<String, Long>()
    val files = HashMap<String, ByteArray>()
    val videoJobs = HashMap<Long, Int>()                     // note id -> polls so far
    private var seq = 100000L

    init {
        data.arr("users")!!.objects().forEach { users[it.long("uid")] = it }
        data.arr("lists")!!.objects().forEach { lists[it.str("listId")!!] = it }
        data.arr("publications")!!.objects().forEach { publications[it.long("id")] = it }
        data.arr("articles")!!.objects().forEach { a ->
            articles[a.long("docId")] = a
            marks[a.long("docId")] = a.arr("markUserIds")?.mapTo(LinkedHashSet()) { it.asLong } ?: LinkedHashSet()
        }
        data.arr("notes")!!.objects().forEach { notes[it.long("id")] = it }
        data.arr("topics")!!.objects().forEach { t ->
            topics[t.long("id")] = t
            val given = t.o("votes") ?: t.o("choices")
            votes[t.long("id")] = LinkedHashMap<Long, Long>().also { m -> given?.entrySet()?.forEach { (k, v) -> m[k.toLong()] = v.asLong } }
        }
        data.arr("products")!!.objects().forEach { products[it.long("id")] = it }
        data.o("follows")?.entrySet()?.forEach { (k, v) -> follows[k.toLong()] = v.asJsonArray.mapTo(LinkedHashSet()) { it.asLong } }
        data.o("files")?.entrySet()?.forEach { (k, v) -> files[k] = v.asString.toByteArray() }
    }

    fun nextId(): Long = ++seq

    fun isMember(uid: Long?): Boolean {
        val m = uid?.let { users[it] }?.o("membership") ?: return false
        val now = System.currentTimeMillis()
        return m.long("proExpiredTime") > now || m.long("proPlusExpiredTime") > now
    }

    fun listArticles(listId: String?): List<Long> =
        articles.values.filter { it.str("listId") == listId }.sortedByDescending { it.long("publishDate") }.map { it.long("docId") }

    fun element(n: JsonObject): Pair<Int, JsonObject>? {
        val id = n.str("elementId") ?: return null
        val raml = articles[n.long("docId")]?.arr("raml") ?: return null
        val i = raml.objects().indexOfFirst { it.str("id") == id }
        return if (i < 0) null else i to raml[i].asJsonObject
    }

    private fun overlaps(a: JsonObject, b: JsonObject) = a.long("docId") == b.long("docId") &&
        a.str("elementId") != null && a.str("elementId") == b.str("elementId") &&
        a.long("start") <= b.long("end") && b.long("start") <= a.long("end")

    /** Other users' notes on the same range; with [orSameDoc], falls back to other notes on the doc. */
    fun similar(n: JsonObject, orSameDoc: Boolean): List<JsonObject> {
        val others = notes.values.filter { it !== n && n.long("docId") != 0L && it.long("docId") == n.long("docId") }
        val same = others.filter { it.long("userId") != n.long("userId") && overlaps(it, n) }
        return if (same.isEmpty() && orSameDoc) others else same
    }
}

/** The JSON shapes the app reads, as seen by [viewer] (null = anonymous). */
internal class StandInView(private val s: StandInStore, private val viewer: Long?, private val base: String) {

    fun user(uid: Long): JsonObject? {
        val u = s.users[uid]?.deepCopy() ?: return null
        u.addProperty("followeeCount", s.follows[uid]?.size ?: 0)
        u.addProperty("followerCount", s.follows.values.count { uid in it })
        u.addProperty("isFollowed", viewer != null && s.follows[viewer]?.contains(uid) == true)
        return u
    }

    fun users(ids: Iterable<Long>) = ids.mapNotNull { user(it) }

    fun listInfo(listId: String?): JsonObject? = listId?.let { s.lists[it]?.deepCopy() }

    fun accountInfo(uid: Long, token: String?): JsonObject {
        val u = s.users[uid]!!
        return obj(
            "token" to token, "user" to user(uid), "membership" to (u.o("membership") ?: JsonNull.INSTANCE),
            "isBindingWechat" to !u.str("openid").isNullOrEmpty(), "isBindingPhone" to !u.str("phone").isNullOrEmpty(),
        )
    }

    /** The article; with [full] also contentHtml (a JSON string of its raml elements), cut short if [cut]. */
    fun article(docId: Long, full: Boolean = false, cut: Boolean = false): JsonObject? {
        val a = s.articles[docId] ?: return null
        val o = a.deepCopy()
        listOf("raml", "writerIds", "markUserIds", "opens", "listId", "addedBy").forEach { o.remove(it) }
        if (!o.has("contentType")) o.addProperty("contentType", "article")
        if (!o.has("subtitle")) o.addProperty("subtitle", "")
        if (!o.has("snippet")) o.addProperty("snippet", a.str("summary"))
        if (!o.has("covers")) o.add("covers", je(listOf(obj("url" to "/files/cover-$docId.png", "width" to 640, "height" to 360, "hasSize" to true))))
        o.add("writers", je(users(a.arr("writerIds")?.map { it.asLong } ?: emptyList())))
        if (full) {
            val raml = a.arr("raml") ?: je(listOf(obj("id" to "p1", "type" to 0, "text" to obj("text" to (a.str("summary") ?: ""))))).asJsonArray
            val shown = if (cut) JsonArray().also { c -> raml.take(2).forEach { c.add(it) } } else raml
            o.addProperty("contentHtml", gson.toJson(abs(shown, base)))
        }
        return o
    }

    fun articleEvent(docId: Long, listId: String? = null, full: Boolean = false): JsonObject? {
        val a = s.articles[docId] ?: return null
        val pay = a.str("copyrightType") == "pay" && !s.isMember(viewer)
        val own = a.str("listId")
        val marked = s.marks[docId].orEmpty()
        return obj(
            "id" to docId, "type" to "article", "docId" to docId, "timestamp" to a.long("publishDate"),
            "article" to article(docId, full, pay), "needPay" to pay,
            "contextListInfo" to listInfo(listId?.takeIf { s.lists.containsKey(it) } ?: own),
            "originalListInfo" to listInfo(own),
            "isRead" to (viewer?.let { s.reads[it] }?.contains(docId) == true),
            "isMarked" to (viewer != null && viewer in marked),
            "markCount" to marked.size, "markUsers" to users(marked.take(5)),
            "totalOpens" to a.long("opens") + s.history.values.count { docId in it },
            "totalRemarks" to s.notes.values.count { it.long("docId") == docId },
        )
    }

    fun note(id: Long, withReplies: Boolean = true): JsonObject? {
        val n = s.notes[id] ?: return null
        val a = s.articles[n.long("docId")]
        val el = s.element(n)
        val start = n.long("start").toInt()
        val end = n.long("end").toInt()
        val text = el?.second?.o("text")?.str("text")
        val snippet = text?.let { it.substring(start.coerceIn(0, it.length), end.coerceIn(start.coerceIn(0, it.length), it.length)) }
        val similar = s.similar(n, false)
        val replies = if (!withReplies) emptyList() else n.arr("replies")?.objects()?.map { r ->
            obj("user" to user(r.long("userId")), "referrerUser" to user(r.long("toUserId")), "content" to r.str("content"))
        } ?: emptyList()
        val images = n.arr("images") ?: JsonArray()
        val videos = n.arr("videos") ?: JsonArray()
        val note = n.str("text") ?: ""
        return obj(
            "id" to id, "docId" to a?.let { n.long("docId") }, "topicId" to n.get("topicId"), "listId" to a?.str("listId"),
            "noteType" to n.long("noteType"), "start" to start, "end" to end,
            "title" to (a?.str("title") ?: s.topics[n.long("topicId")]?.str("title")), "snippet" to snippet,
            "user" to user(n.long("userId")),
            "annotation" to obj("text" to note, "raml" to null, "images" to images, "videos" to videos),
            "annotationType" to if (note.isEmpty() && images.size() == 0 && videos.size() == 0) 0 else 1,
            "marks" to listOfNotNull(el?.let { obj("id" to it.second.str("id"), "position" to it.first, "start" to start, "end" to end, "type" to 0) }),
            "createdTime" to n.long("createdTime"), "updatedTime" to n.long("createdTime"),
            "source" to if (s.users[n.long("userId")]?.str("identity") == "official") 3 else 2,
            "replies" to replies, "adjustReplyCount" to replies.size,
            "isLiked" to false, "likedNumber" to n.long("likedNumber"),
            "count" to similar.size + 1, "hasSimilar" to similar.isNotEmpty(),
        )
    }

    /** A note as an Event: the note, its article and the marked element as a highlight. */
    fun noteEvent(id: Long): JsonObject? {
        val n = s.notes[id] ?: return null
        val docId = n.long("docId").takeIf { s.articles.containsKey(it) }
        val own = docId?.let { s.articles[it]!!.str("listId") }
        val highlights = listOfNotNull(s.element(n)?.let { (_, el) ->
            val shown = abs(el, base)
            obj("id" to el.str("id"), "start" to n.long("start"), "end" to n.long("end"), "content" to gson.toJson(shown), "element" to shown)
        })
        return obj(
            "id" to id, "type" to "note", "timestamp" to n.long("createdTime"), "docId" to docId,
            "note" to note(id), "article" to docId?.let { article(it) },
            "highlights" to highlights, "contextListInfo" to listInfo(own), "originalListInfo" to listInfo(own),
        )
    }

    fun topic(id: Long): JsonObject? {
        val t = s.topics[id] ?: return null
        val o = t.deepCopy()
        o.remove("votes")
        o.remove("choices")
        val v = s.votes[id].orEmpty()
        val mine = viewer?.let { v[it] }
        val choice = t.long("type") == 3L
        val deadline = t.long("deadline")
        o.addProperty("isExpired", deadline in 1 until System.currentTimeMillis())
        o.addProperty("isVoted", mine != null)
        o.addProperty("isPositive", choice && mine == 1L)
        o.addProperty("isNegative", choice && mine == 2L)
        o.addProperty("positiveNumber", if (choice) v.values.count { it == 1L } else 0)
        o.addProperty("negativeNumber", if (choice) v.values.count { it == 2L } else 0)
        o.addProperty("participantNumber", v.size)
        o.add("participantUsers", je(users(v.keys)))
        for (k in listOf("positive", "negative", "cover", "content")) if (!o.has(k)) o.addProperty(k, "")
        o.add("options", je((t.arr("options")?.objects() ?: emptyList()).map { op ->
            val voters = v.filterValues { it == op.long("id") }.keys
            obj("id" to op.long("id"), "content" to op.str("content"), "participantNumber" to voters.size, "participantUsers" to users(voters))
        }))
        return o
    }

    fun product(id: Long): JsonObject? {
        val p = s.products[id]?.deepCopy() ?: return null
        p.add("publication", s.publications[p.long("publicationId")]?.deepCopy())
        return p
    }

    fun message(m: JsonObject): JsonObject {
        val users = users(m.arr("userIds")?.map { it.asLong } ?: emptyList())
        val total = m.long("totalUserNumber").takeIf { it > 0 } ?: users.size.toLong()
        return obj(
            "type" to m.str("type"), "users" to users, "totalUserNumber" to total, "isGroupMessage" to (total > 1),
            "isRead" to m.bool("isRead"), "messageTime" to m.long("messageTime"),
            "contentEvent" to m.o("contentEvent")?.let { event(it, 0) },
        )
    }

    /** Expands an event written in data.json: articleId, noteId, noteIds, userId, listId become objects. */
    fun event(spec: JsonObject, fallbackId: Long): JsonObject {
        val e = JsonObject()
        fun merge(o: JsonObject?) = o?.entrySet()?.forEach { (k, v) -> e.add(k, v) }
        spec.long("articleId").takeIf { it != 0L }?.let { merge(articleEvent(it)) }
        spec.long("noteId").takeIf { it != 0L }?.let { merge(noteEvent(it)) }
        spec.long("userId").takeIf { it != 0L }?.let { e.addProperty("id", it); e.add("user", user(it)) }
        spec.str("listId")?.let { l -> listInfo(l)?.let { e.add("id", it.get("id")); e.add("listInfo", it) } }
        spec.arr("noteIds")?.let { ids -> e.add("notes", je(ids.mapNotNull { note(it.asLong) })) }
        for ((k, v) in spec.entrySet()) {
            if (k in setOf("articleId", "noteId", "noteIds", "userId", "listId")) continue
            e.add(k, v.deepCopy())
        }
        val id = e.get("id")?.asLong ?: fallbackId
        e.addProperty("id", id)
        e.o("section")?.arr("events")?.let { subs ->
            e.o("section")!!.add("events", je(subs.objects().mapIndexed { i, sub -> event(sub, id * 100 + i) }))
        }
        spec.o("notificationMessage")?.let { e.add("notificationMessage", message(it)) }
        if (!e.has("timestamp")) e.addProperty("timestamp", spec.o("notificationMessage")?.long("messageTime") ?: 1765000000000L)
        return e
    }
}
