// Stand-in for the remote API endpoints the app calls, written from the app's callers: one handler
// per path, reading the request params and answering {ok, error?, data...} as the app expects.
package com.velbelix.masterclass.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

internal object StandInRoutes {

    fun answer(r: Req): Reply {
        val out: Any = when (r.path) {
            "/v2/note.events" -> noteEvents(r)
            "/v2/note.similarNotes" -> similarNotes(r)
            "/v2/note.articleAnnotationEvents" -> annotationEvents(r)
            "/v2/note.submit" -> submitNote(r)
            "/v2/note.video.create" -> createVideo(r)
            "/v2/note.video.get" -> getVideo(r)
            "/v2/pool.article.filterEvents" -> filterEvents(r)
            "/v2/pool.article.fetchEvent" -> fetchEvent(r)
            "/v2/pool.article.relatedEvents" -> relatedEvents(r)
            "/v2/pool.article.mark" -> mark(r)
            "/v2/pool.article.read" -> read(r)
            "/v2/pool.article.reportFinished" -> reportFinished(r)
            "/v2/pool.article.add" -> addArticle(r)
            "/v2/user.onboard.events" -> onboard(r)
            "/v2/user.history.events" -> history(r)
            "/v2/user.following.events" -> followList(r, true)
            "/v2/user.follower.events" -> followList(r, false)
            "/v2/user.follow" -> follow(r)
            "/v2/notification.events" -> notifications(r)
            "/v2/community.topic.get" -> r.long("id")?.let { r.view.topic(it) }?.let { ok("data" to it) } ?: notFound("话题")
            "/v2/community.topic.vote" -> vote(r)
            "/v2/community.topic.choice" -> choice(r)
            "/v2/community.note.list" -> topicNotes(r)
            "/v2/product.list" -> productList(r)
            "/v2/product.get" -> r.long("id")?.let { r.view.product(it) }?.let { ok("data" to it) } ?: notFound("商品")
            "/v2/order.create" -> createOrder(r)
            "/v2/membership.redeem" -> redeem(r)
            "/v2/file.upload" -> upload(r)
            "/v2/opml.import" -> importFeeds(r)
            "/v2/app.splash" -> ok("data" to r.store.data.o("splash"))
            "/v2/app.checkUpgrade" -> checkUpgrade(r)
            "/v1/account.authByWx" -> authByWx(r)
            "/v1/account.queryOrAuthByWx" -> bindWx(r)
            "/v1/account.updateByWechat" -> updateByWechat(r)
            "/v1/account.get" -> r.viewer?.let { ok("data" to r.view.accountInfo(it, r.token)) } ?: notLogin()
            "/v1/account.updateName" -> updateName(r)
            "/v1/account.uploadAvatar" -> uploadAvatar(r)
            "/v1/account.authByPhone" -> authByPhone(r)
            "/v1/account.openProfile" -> r.viewer?.let { uid -> r.store.users[uid]!!.addProperty("openType", "public"); ok("data" to r.view.accountInfo(uid, r.token)) } ?: notLogin()
            "/v1/account.addInviter" -> addInviter(r)
            "/app_3_0_about.txt" -> Reply.text(r.store.data.str("about") ?: "")
            else -> if (r.path.startsWith("/files/")) file(r) else Reply.json(fail("not_found", "接口不存在"), r.base, 404)
        }
        return out as? Reply ?: Reply.json(out as JsonObject, r.base)
    }

    private fun notLogin() = fail("not_login", "请先登录")
    private fun notFound(what: String) = fail("not_found", "${what}不存在")
    private fun bad(desc: String) = fail("bad_request", desc)

    /** One page of [items]: page number from "page", size from "max" (default 10). */
    private fun page(r: Req, items: List<JsonElement>, key: String): JsonObject {
        val size = r.int("max")?.takeIf { it > 0 } ?: 10
        val page = r.int("page")?.takeIf { it > 0 } ?: 1
        val from = minOf((page - 1).toLong() * size, items.size.toLong()).toInt()
        val to = minOf(from + size, items.size)
        val list = JsonArray().also { a -> items.subList(from, to).forEach { a.add(it) } }
        val more = to < items.size
        return ok("data" to list, key to list, "hasMore" to more, "hasPrev" to (page > 1), "next" to if (more) r.pageUrl(page + 1) else JsonNull.INSTANCE)
    }

    private fun pageNumber(r: Req) = r.int("page")?.takeIf { it > 0 } ?: 1

    // Notes

    private fun noteEvents(r: Req): JsonObject {
        val ids = r.p("note_ids")?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: return bad("缺少 note_ids")
        return page(r, ids.mapNotNull { r.view.noteEvent(it) }, "events")
    }

    private fun similarNotes(r: Req): JsonObject {
        val n = r.long("note_id")?.let { r.store.notes[it] } ?: return notFound("笔记")
        return page(r, r.store.similar(n, true).mapNotNull { r.view.note(it.long("id")) }, "notes")
    }

    private fun annotationEvents(r: Req): JsonObject {
        val docId = r.long("doc_id")?.takeIf { r.store.articles.containsKey(it) } ?: return notFound("文章")
        val ids = r.store.notes.values.filter { it.long("docId") == docId }.sortedByDescending { it.long("createdTime") }
        return page(r, ids.mapNotNull { r.view.noteEvent(it.long("id")) }, "events")
    }

    private fun submitNote(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val media = listOf("images", "videos").associateWith { k ->
            val given = r.p(k) ?: return@associateWith JsonArray()
            runCatching { JsonParser.parseString(given).asJsonArray }.getOrNull() ?: return bad("$k 格式错误")
        }
        val text = r.p("text") ?: ""
        val mark = r.p("marks")?.let { runCatching { JsonParser.parseString(it).asJsonArray.objects().firstOrNull() }.getOrNull() }
        if (text.isEmpty() && mark == null && media.values.all { it.size() == 0 }) return fail("empty_note", "笔记内容不能为空")
        val docId = r.long("doc_id")?.takeIf { it != 0L }
        val topicId = r.long("topic_id")?.takeIf { it != 0L }
        if (docId == null && topicId == null) return bad("缺少 doc_id 或 topic_id")
        if (docId != null && !r.store.articles.containsKey(docId)) return notFound("文章")
        if (topicId != null && !r.store.topics.containsKey(topicId)) return notFound("话题")
        val id = r.store.nextId()
        r.store.notes[id] = obj(
            "id" to id, "docId" to docId, "topicId" to topicId, "userId" to uid, "noteType" to if (mark != null && text.isEmpty()) 1 else 3, "text" to text,
            "elementId" to mark?.str("id"), "start" to mark?.long("start"), "end" to mark?.long("end"),
            "images" to media["images"], "videos" to media["videos"], "createdTime" to System.currentTimeMillis(),
        )
        return ok("data" to r.view.note(id))
    }

    private fun createVideo(r: Req): JsonObject {
        val id = r.long("note_id")?.takeIf { r.store.notes.containsKey(it) } ?: return notFound("笔记")
        r.store.videoJobs[id] = 0
        return ok("status" to "generating", "url" to "")
    }

    private fun getVideo(r: Req): JsonObject {
        val id = r.long("note_id") ?: return bad("缺少 note_id")
        val polls = r.store.videoJobs[id]?.plus(1) ?: return fail("not_found", "视频尚未开始生成")
        r.store.videoJobs[id] = polls
        // The job is ready on the second poll. Its file holds a line of plain text naming the
        // note, where a real render gives an encoded video.
        if (polls < 2) return ok("status" to "generating", "url" to "")
        val name = "note-video-$id.mp4"
        r.store.files.getOrPut(name) { ("stand-in video of note $id: " + (r.store.notes[id]?.str("text") ?: "")).toByteArray() }
        return ok("status" to "finished", "url" to "/files/$name")
    }

    private fun topicNotes(r: Req): JsonObject {
        val topicId = r.long("topic_id")?.takeIf { r.store.topics.containsKey(it) } ?: return notFound("话题")
        val notes = r.store.notes.values.filter { it.long("topicId") == topicId }.sortedByDescending { it.long("createdTime") }
        val replies = r.p("with_reply") == "1"
        // The first page is read as notes, the pages after it (fetched through "next") as note events.
        return if (pageNumber(r) == 1) page(r, notes.mapNotNull { r.view.note(it.long("id"), replies) }, "notes")
        else page(r, notes.mapNotNull { r.view.noteEvent(it.long("id")) }, "events")
    }

    // Articles

    private fun filterEvents(r: Req): JsonObject {
        val listId = r.p("list_id")?.takeIf { r.store.lists.containsKey(it) } ?: return notFound("专栏")
        return page(r, r.store.listArticles(listId).mapNotNull { r.view.articleEvent(it, listId) }, "events")
    }

    private fun fetchEvent(r: Req): JsonObject {
        val docId = r.long("doc_id") ?: return bad("缺少 doc_id")
        val event = r.view.articleEvent(docId, r.p("list_id"), full = true) ?: return notFound("文章")
        val notes = r.store.notes.values.filter { it.long("docId") == docId }.sortedBy { it.long("createdTime") }
        event.add("notes", je(notes.mapNotNull { r.view.note(it.long("id")) }))
        r.viewer?.let { uid -> r.store.history.getOrPut(uid) { mutableListOf() }.apply { remove(docId); add(0, docId) } }
        return ok("data" to event)
    }

    private fun relatedEvents(r: Req): JsonObject {
        val docId = r.long("doc_id") ?: return bad("缺少 doc_id")
        val listId = r.p("list_id") ?: r.store.articles[docId]?.str("listId") ?: return notFound("文章")
        val ids = r.store.listArticles(listId).filter { it != docId }
        return page(r, ids.mapNotNull { r.view.articleEvent(it, listId) }, "events")
    }

    private fun mark(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val docId = r.long("doc_id")?.takeIf { r.store.articles.containsKey(it) } ?: return notFound("文章")
        val set = r.store.marks.getOrPut(docId) { LinkedHashSet() }
        if (r.p("mark") == "0") set.remove(uid) else set.add(uid)
        return ok("data" to obj("docId" to docId, "isMarked" to (uid in set), "markCount" to set.size))
    }

    private fun read(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val docId = r.long("doc_id")?.takeIf { r.store.articles.containsKey(it) } ?: return notFound("文章")
        val set = r.store.reads.getOrPut(uid) { HashSet() }
        if (r.p("read") == "0") set.remove(docId) else set.add(docId)
        return ok("data" to obj("docId" to docId, "isRead" to (docId in set)))
    }

    private fun reportFinished(r: Req): JsonObject {
        val docId = r.long("doc_id")?.takeIf { r.store.articles.containsKey(it) } ?: return notFound("文章")
        r.store.finished.getOrPut(docId) { HashSet() }.add(r.viewer ?: 0L)
        return ok()
    }

    private fun addArticle(r: Req): JsonObject {
        val url = r.p("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: return bad("链接无效")
        val found = r.store.articles.values.firstOrNull { it.str("webUrl") == url }?.long("docId")
        val docId = found ?: r.store.nextId().also { id ->
            val title = url.substringAfter("://").trimEnd('/').substringAfterLast('/').ifEmpty { url }
            r.store.articles[id] = obj(
                "docId" to id, "title" to title, "summary" to url, "webUrl" to url, "copyrightType" to "link",
                "author" to url.substringAfter("://").substringBefore('/'), "publishDate" to System.currentTimeMillis(),
                "addedBy" to r.viewer,
            )
        }
        return ok("article" to obj("articleId" to docId.toString()))
    }

    // Users, lists, notifications

    private fun onboard(r: Req): JsonObject {
        val sections = r.store.data.arr("onboard")?.objects() ?: emptyList()
        return page(r, sections.mapIndexed { i, s ->
            val lists = s.arr("lists")?.map { obj("type" to "list", "listId" to it.asString) } ?: emptyList()
            r.view.event(obj("type" to "section", "section" to obj("type" to "lists", "name" to s.str("name"), "events" to lists)), 950L + i)
        }, "events")
    }

    private fun history(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val fetched = r.store.history[uid].orEmpty().mapNotNull { r.view.articleEvent(it) }
        val given = (r.store.data.arr("history")?.objects() ?: emptyList()).mapIndexed { i, spec -> r.view.event(spec, 900000L + i) }
        return page(r, fetched + given, "events")
    }

    private fun followList(r: Req, following: Boolean): JsonObject {
        val uid = r.long("user_id") ?: r.long("uid") ?: r.viewer ?: return notLogin()
        if (!r.store.users.containsKey(uid)) return notFound("用户")
        val ids = if (following) r.store.follows[uid].orEmpty().toList()
        else r.store.follows.filterValues { uid in it }.keys.sorted()
        return page(r, ids.map { r.view.event(obj("type" to "user", "userId" to it), it) }, "events")
    }

    private fun follow(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val other = r.long("uid")?.takeIf { r.store.users.containsKey(it) } ?: return notFound("用户")
        if (other == uid) return bad("不能关注自己")
        val set = r.store.follows.getOrPut(uid) { LinkedHashSet() }
        if (r.p("follow") == "0") set.remove(other)
        else if (set.add(other)) r.store.followLog.add(longArrayOf(uid, other, System.currentTimeMillis()))
        return ok("data" to r.view.user(other))
    }

    private fun notifications(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val given = (r.store.data.arr("notifications")?.objects() ?: emptyList())
            .filter { it.long("toUserId") == 0L || it.long("toUserId") == uid }
            .map { it.long("id") to it }
        val follows = r.store.followLog.withIndex().filter { it.value[1] == uid }.map { (i, f) ->
            800000L + i to obj("type" to "follow", "userIds" to listOf(f[0]), "messageTime" to f[2], "isRead" to false,
                "contentEvent" to obj("type" to "user", "userId" to f[0]))
        }
        val events = (given + follows).sortedByDescending { it.second.long("messageTime") }.map { (id, m) ->
            obj("id" to id, "type" to "notification", "timestamp" to m.long("messageTime"), "notificationMessage" to r.view.message(m))
        }
        return page(r, events, "events")
    }

    // Topics

    private fun vote(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val t = r.long("id")?.let { r.store.topics[it] } ?: return notFound("话题")
        if (t.long("type") != 2L) return bad("这个话题不是投票")
        val votes = r.store.votes.getOrPut(t.long("id")) { LinkedHashMap() }
        val option = r.long("vote")?.takeIf { v -> t.arr("options")?.objects()?.any { it.long("id") == v } == true }
            ?: return bad("选项不存在")
        if (expired(t)) return fail("topic_expired", "投票已结束")
        if (votes.containsKey(uid)) return fail("already_voted", "你已经投过票了")
        votes[uid] = option
        return ok("data" to r.view.topic(t.long("id")))
    }

    private fun choice(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val t = r.long("id")?.let { r.store.topics[it] } ?: return notFound("话题")
        if (t.long("type") != 3L) return bad("这个话题不能选边")
        val side = r.long("choice")?.takeIf { it == 1L || it == 2L } ?: return bad("choice 只能是 1 或 2")
        if (expired(t)) return fail("topic_expired", "话题已结束")
        r.store.votes.getOrPut(t.long("id")) { LinkedHashMap() }[uid] = side
        return ok("data" to r.view.topic(t.long("id")))
    }

    private fun expired(t: JsonObject) = t.long("deadline") in 1 until System.currentTimeMillis()

    // Products and orders

    private fun productList(r: Req): JsonObject {
        val pub = r.long("publication")
        val type = r.p("type")
        val found = r.store.products.values
            .filter { (pub == null || it.long("publicationId") == pub) && (type == null || it.str("type") == type) }
            .mapNotNull { r.view.product(it.long("id")) }
        return ok("data" to found)
    }

    private fun createOrder(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val p = r.long("product_id")?.let { r.store.products[it] } ?: return notFound("商品")
        val order = obj("orderId" to "MC${r.store.nextId()}", "productId" to p.long("id"), "price" to p.long("price"))
        r.store.orders.add(order.deepCopy().also { it.addProperty("userId", uid) })
        return ok("data" to order)
    }

    /** As the billing stand-in answers every payment unpaid, no code is redeemable here. */
    private fun redeem(r: Req): JsonObject {
        r.viewer ?: return notLogin()
        val code = r.p("code") ?: return bad("缺少 code")
        return fail("redeem_refused", "兑换码 $code 无法兑换：此服务器不兑换任何兑换码")
    }

    // Files

    private fun store(r: Req, name: String, bytes: ByteArray): String {
        r.store.files[name] = bytes
        return "/files/$name"
    }

    private fun upload(r: Req): JsonObject {
        val bytes = r.file ?: return bad("缺少文件")
        val type = r.p("type") ?: "jpg"
        val url = store(r, "upload-${r.store.nextId()}.$type", bytes)
        val image = if (type == "mp4") null else runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
        return ok("data" to obj("url" to url, "width" to (image?.width ?: 0), "height" to (image?.height ?: 0)))
    }

    private fun file(r: Req): Reply {
        val name = r.path.removePrefix("/files/")
        val ext = name.substringAfterLast('.', "")
        val bytes = r.store.files[name] ?: if (ext == "png" || ext == "jpg") image(name, ext)
        else return Reply.json(notFound("文件"), r.base, 404)
        val types = mapOf("png" to "image/png", "jpg" to "image/jpeg", "mp4" to "video/mp4", "mp3" to "audio/mpeg",
            "apk" to "application/vnd.android.package-archive")
        return Reply(200, types[ext] ?: "application/octet-stream", bytes)
    }

    /** A small plain image whose colour comes from its name, for image URLs named in data.json. */
    private fun image(name: String, ext: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(name.hashCode() and 0xFFFFFF)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, if (ext == "jpg") "jpeg" else "png", it) }.toByteArray()
    }

    private fun importFeeds(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val given = runCatching { JsonParser.parseString(r.p("feeds") ?: "[]").asJsonArray.objects() }.getOrNull()
            ?: return bad("feeds 格式错误")
        val mine = r.store.feeds.getOrPut(uid) { JsonArray() }
        var added = 0
        for (f in given) {
            val url = f.str("url")?.takeIf { it.isNotBlank() } ?: continue
            if (mine.objects().any { it.str("url") == url }) continue
            mine.add(obj("title" to (f.str("title") ?: url), "url" to url))
            added++
        }
        return ok("data" to obj("imported" to added, "feeds" to mine))
    }

    private fun checkUpgrade(r: Req): JsonObject {
        val u = r.store.data.o("upgrade") ?: return fail("no_update", "已是最新版本")
        if (u.long("versionCode") <= (r.long("vc") ?: 0L)) return fail("no_update", "已是最新版本")
        return ok("downloadUrl" to u.str("downloadUrl"), "versionName" to u.str("versionName"),
            "versionCode" to u.long("versionCode"), "description" to u.str("description"))
    }

    // Accounts

    private fun newToken(r: Req, uid: Long): String =
        ("tk" + UUID.randomUUID().toString().replace("-", "")).also { r.store.tokens[it] = uid }

    /** Finds the user bound to the WeChat account of [code] ("wx-" + code), or creates one. */
    private fun wxUser(r: Req, code: String): Long {
        // No exchange with WeChat happens here: the openid is built from the code itself. Two
        // different codes therefore make two users, while WeChat's one-time codes from the same
        // person resolve to a single openid.
        val openid = "wx-$code"
        r.store.users.values.firstOrNull { it.str("openid") == openid }?.let { return it.long("uid") }
        val uid = r.store.nextId()
        r.store.users[uid] = obj("uid" to uid, "type" to 2, "name" to "微信用户$code", "avatar" to "/files/wx-$code.png", "openid" to openid)
        return uid
    }

    private fun authByWx(r: Req): JsonObject {
        val code = r.p("code") ?: return fail("invalid_code", "微信授权失败")
        val uid = wxUser(r, code)
        return ok("data" to r.view.accountInfo(uid, newToken(r, uid)))
    }

    private fun bindWx(r: Req): JsonObject {
        val uid = r.viewer ?: return authByWx(r)
        val code = r.p("code") ?: return fail("invalid_code", "微信授权失败")
        val openid = "wx-$code"
        if (r.store.users.values.any { it.str("openid") == openid && it.long("uid") != uid }) return fail("wechat_bound", "这个微信已绑定其他账号")
        r.store.users[uid]!!.addProperty("openid", openid)
        return ok("data" to r.view.accountInfo(uid, r.token))
    }

    private fun updateByWechat(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val code = r.p("code") ?: return fail("invalid_code", "微信授权失败")
        val u = r.store.users[uid]!!
        val force = r.p("force") == "1"
        // The name and avatar are made from the code, not read from the WeChat profile, whose own
        // nickname and picture a real lookup returns.
        if (force || u.str("name").isNullOrEmpty()) u.addProperty("name", "微信用户$code")
        if (force || u.str("avatar").isNullOrEmpty()) u.addProperty("avatar", "/files/wx-$code.png")
        if (u.str("openid").isNullOrEmpty() && r.store.users.values.none { it.str("openid") == "wx-$code" }) u.addProperty("openid", "wx-$code")
        return ok("data" to r.view.accountInfo(uid, r.token))
    }

    private fun updateName(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val name = r.p("name") ?: return fail("invalid_name", "名字不能为空")
        r.store.users[uid]!!.addProperty("name", name)
        return ok("data" to r.view.accountInfo(uid, r.token))
    }

    private fun uploadAvatar(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val bytes = r.file ?: return bad("缺少文件")
        r.store.users[uid]!!.addProperty("avatar", store(r, "avatar-$uid-${r.store.nextId()}.jpg", bytes))
        return ok("data" to r.view.accountInfo(uid, r.token))
    }

    /** With a token binds the phone to the account (`phone_bound` if another has it); else signs in the phone's user, created when new. */
    private fun authByPhone(r: Req): JsonObject {
        val phone = r.p("phone")?.takeIf { it.all(Char::isDigit) } ?: return fail("invalid_phone", "手机号格式不对")
        val owner = r.store.users.values.firstOrNull { it.str("phone") == phone }?.long("uid")
        val uid = r.viewer ?: owner ?: r.store.nextId().also { r.store.users[it] = obj("uid" to it, "type" to 1, "name" to "手机用户" + phone.takeLast(4), "phone" to phone) }
        if (owner != null && owner != uid) return fail("phone_bound", "这个手机号已绑定其他账号")
        r.store.users[uid]!!.addProperty("phone", phone)
        return ok("data" to r.view.accountInfo(uid, r.token ?: newToken(r, uid)))
    }

    /** Records who invited the account: [inviter] is the inviter's uid (the invitation code). */
    private fun addInviter(r: Req): JsonObject {
        val uid = r.viewer ?: return notLogin()
        val inviter = r.long("inviter")?.takeIf { it != uid && r.store.users.containsKey(it) } ?: return fail("invalid_inviter", "邀请码不存在")
        r.store.users[uid]!!.addProperty("inviter", inviter)
        return ok("data" to r.view.accountInfo(uid, r.token))
    }
}
