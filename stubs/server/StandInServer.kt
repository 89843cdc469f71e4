// Stand-in for the app's remote API server (every https host the app names: API, assets, files).
// It runs in-process over TLS on 127.0.0.1, routes on the path only, reads the request params from
// the query string, a form body or a multipart body, and answers in the app's JSON wire format.
package com.velbelix.masterclass.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private const val PASSWORD = "standin"
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var current: StandInStore? = null

    internal val store: StandInStore
        get() = current ?: synchronized(this) { current ?: StandInStore(dataFile()).also { current = it } }

    /** Starts the server on a free loopback port (once) and returns its base URL. */
    @Synchronized
    fun start(): String {
        server?.let { return "https://127.0.0.1:${it.address.port}" }
        // TLS uses the key pair in the local standin.p12, not a certificate from a public CA as on
        // real hosts. A client that checks certificates against the system CAs connects only if
        // told to trust this one.
        val keys = KeyStore.getInstance("PKCS12")
        keyFile().inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-server").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        store
        return "https://127.0.0.1:${s.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Forgets everything recorded so far and reloads data.json. */
    @Synchronized
    fun reset() {
        current = StandInStore(dataFile())
    }

    private fun dataFile(): File = System.getProperty("masterclass.standin.data")?.let(::File)
        ?: File(System.getProperty("user.dir"), "stubs/server/data.json")

    private fun keyFile(): File = File(dataFile().absoluteFile.parentFile, "standin.p12").takeIf { it.exists() }
        ?: File(System.getProperty("user.dir"), "stubs/server/standin.p12")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val s = store
            synchronized(s) { StandInRoutes.answer(Req.read(ex, s)) }
        } catch (e: Exception) {
            Reply.json(fail("server_error", e.toString()), "", 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }
}

/** One response: status, content type and body. */
internal class Reply(val status: Int, val type: String, val bytes: ByteArray) {
    companion object {
        fun json(o: JsonObject, base: String, status: Int = 200) =
            Reply(status, "application/json; charset=utf-8", gson.toJson(abs(o, base)).toByteArray())
        fun text(s: String) = Reply(200, "text/plain; charset=utf-8", s.toByteArray())
    }
}

/** One request: path, merged query + body params, the uploaded file if any, and who sends it. */
internal class Req(
    val path: String,
    val params: LinkedHashMap<String, String>,
    val file: ByteArray?,
    val base: String,
    val store: StandInStore,
) {
    val token: String? = params["token"]?.takeIf { it.isNotEmpty() }
    val viewer: Long? = token?.let { store.tokens[it] }
    val view = StandInView(store, viewer, base)

    fun p(name: String): String? = params[name]?.trim()?.takeIf { it.isNotEmpty() }
    fun long(name: String): Long? = p(name)?.toLongOrNull()
    fun int(name: String): Int? = p(name)?.toIntOrNull()

    /** This same request as an absolute URL on this server, asking for another page. */
    fun pageUrl(page: Int): String {
        val all = listOf("page" to page.toString()) + params.filterKeys { it != "page" }.toList()
        return base + path + "?" + all.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
    }

    companion object {
        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

        fun read(ex: HttpExchange, store: StandInStore): Req {
            val params = LinkedHashMap<String, String>()
            ex.requestURI.rawQuery?.let { form(it, params) }
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            var file: ByteArray? = null
            if (type.startsWith("multipart/form-data")) {
                val boundary = type.substringAfter("boundary=", "").substringBefore(";").trim('"', ' ')
                file = multipart(body, boundary, params)
            } else if (body.isNotEmpty() && (type.isEmpty() || type.contains("x-www-form-urlencoded"))) {
                form(String(body, Charsets.UTF_8), params)
            }
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
            return Req(ex.requestURI.path, params, file, "https://$host", store)
        }

        private fun form(s: String, into: MutableMap<String, String>) {
            for (pair in s.split('&')) {
                if (pair.isEmpty()) continue
                val k = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                into[k] = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
            }
        }

        /** Puts each text part into [into]; returns the bytes of the part that has a filename. */
        private fun multipart(body: ByteArray, boundary: String, into: MutableMap<String, String>): ByteArray? {
            val delim = "--$boundary".toByteArray()
            val blank = "\r\n\r\n".toByteArray()
            var file: ByteArray? = null
            var at = find(body, delim, 0)
            while (at >= 0) {
                val start = at + delim.size
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                val headEnd = find(body, blank, start)
                if (headEnd < 0) break
                val next = find(body, delim, headEnd + blank.size)
                if (next < 0) break
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val content = body.copyOfRange(headEnd + blank.size, maxOf(headEnd + blank.size, next - 2))
                val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (head.contains("filename=")) file = content
                else if (name != null) into[name] = String(content, Charsets.UTF_8)
                at = next
            }
            return file
        }

        private fun find(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

// JSON helpers shared by the stand-in files.

internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal fun je(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(je(it)) } }
    else -> JsonPrimitive(v.toString())
}

/** An object of the given fields; a null value leaves its field out (pass JsonNull to send null). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().also { o -> pairs.forEach { (k, v) -> if (v != null) o.add(k, je(v)) } }

internal fun ok(vararg pairs: Pair<String, Any?>): JsonObject = obj("ok" to true, *pairs)

internal fun fail(code: String, desc: String): JsonObject =
    obj("ok" to false, "error" to obj("code" to code, "desc" to desc))

/** A copy of [e] where every string starting with "/files/" becomes a URL on this server. */
internal fun abs(e: JsonElement?, base: String): JsonElement = when {
    e == null || e.isJsonNull -> JsonNull.INSTANCE
    e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, abs(v, base)) } }
    e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(abs(it, base)) } }
    e.asJsonPrimitive.isString && e.asString.startsWith("/files/") -> JsonPrimitive(base + e.asString)
    else -> e
}

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.long(k: String): Long = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() } ?: 0L
internal fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.arr(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonArray.objects(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }
