/*
 * Checks the request layer end to end against StandInServer. Requests built with ApiRequest go
 * through Caller, Pool or the PoolContext helpers, and the tests inspect the typed result, the
 * built URL and the error code. Caller delivers its results through the main looper, so onMain
 * keeps pumping the looper until the callback fires. Several tests change shared state
 * (commonParams, the signed-in account and the STAND_IN property), and later tests in the class
 * see those changes.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.StandInTest
import android.os.Looper
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note
import com.velbelix.masterclass.network.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest : StandInTest() {

    /**
     * The required field is non-null, so the splash body fails to fit this type; the splash test
     * asserts that the result falls back to a plain, successful ApiResult.
     */
    class Strict(val required: String) : ApiResult()
    class Uploaded(val url: String = "", val width: Int = 0)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts an asynchronous call whose callback stores the value. While nothing has arrived, it
     * idles the main looper and sleeps 100 ms, up to 50 times. If the callback never fires, the !!
     * throws after about 5 s.
     */
    private fun <T : Any> onMain(start: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        start { value = it }
        repeat(50) { if (value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        return value!!
    }

    /**
     * send picks the typed Caller method, as in send<CheckUpgradeResponse>(it), and onMain waits
     * for the ApiResult it reports.
     */
    private fun call(request: ApiRequest, send: Caller.(ApiRequest) -> Unit): ApiResult =
        onMain { done -> Caller(app, done).send(request) }

    /**
     * When get is false the builder's default method is kept, and the test below shows that those
     * params then stay out of the URL.
     */
    private fun request(path: String, get: Boolean = false, vararg params: Pair<String, String>) =
        ApiRequest.Builder(path).apply { if (get) method = Method.GET; setParams(mapOf(*params)) }.build()

    @Test
    fun aRequestGoesToTheServerAndComesBackTyped() {
        val result = call(ApiRequest.api("/v2/app.checkUpgrade")) { send<CheckUpgradeResponse>(it) }
        assertTrue(result is CheckUpgradeResponse && result.ok)
        assertEquals("1.0.500", (result as CheckUpgradeResponse).versionName)
        assertTrue(result.downloadUrl.startsWith("https://"))
    }

    @Test
    fun commonParamsAlwaysAndTheTokenOnlyWhenSignedInAndNotAnonymous() {
        ApiRequest.commonParams = null
        val url = ApiRequest.api("/v2/note.events").buildUrl()
        assertTrue(url, url.startsWith("https://api.example/v2/note.events?"))
        listOf("platform=", "hl=", "vc=10447", "vn=1.0.447").forEach { assertTrue(url, url.contains(it)) }
        assertFalse(url.contains("token="))
        // Fetches the member account directly through Pool, so that its token can be searched for
        // in the URLs built afterwards.
        val account = runBlocking {
            Pool.fetch<AccountInfo>(PoolContext(app), request("/v1/account.authByWx", false, "code" to "member"))
        }
        AccountManager.instance.update(account)
        assertTrue(ApiRequest.api("/v1/account.get").buildUrl().contains("token=${account.token}"))
        // isAnonymous leaves the token out even while an account is signed in. The server then
        // answers account.get with not_login.
        val anonymous = ApiRequest.Builder("/v1/account.get").apply { isAnonymous = true }.build()
        assertFalse(anonymous.buildUrl().contains("token="))
        assertTrue(call(ApiRequest.api("/v1/account.get")) { send<AccountResponse>(it) }.ok)
        assertEquals("not_login", call(anonymous) { send<ApiResult>(it) }.error?.code)
    }

    @Test
    fun getSendsParamsInTheQueryPostAsAFormOrMultipart() {
        val get = request("/v2/community.topic.get", true, "id" to "7001")
        assertTrue(get.buildUrl().contains("id=7001"))
        val post = request("/v2/community.topic.get", false, "id" to "7001")
        assertFalse(post.buildUrl().contains("id=7001"))
        listOf(get, post).forEach {
            val topic = runBlocking { Pool.fetch<Map<String, Any>>(PoolContext(app), it) }
            assertEquals(7001.0, topic["id"])
        }
        val upload = ApiRequest.Builder("/v2/file.upload").apply {
            body = ByteArray(16).toRequestBody("image/png".toMediaType())
            params = mapOf("type" to "image")
        }.build()
        // The two-argument Caller form hands over the parsed value and an error message instead of
        // an ApiResult. A null message means the multipart upload succeeded.
        val (file, error) = onMain<Pair<Uploaded?, String?>> { done ->
            Caller<Uploaded>(app) { value, errorMsg -> done(value to errorMsg) }.fetch(upload)
        }
        assertEquals(null, error)
        assertTrue(file!!.url.startsWith("https://"))
    }

    @Test
    fun helpersReadTheDataOrTheRawBody() {
        // With a full url and no API path, fetch<String> returns the raw text body rather than a
        // parsed data field.
        val about = ApiRequest.Builder().apply { url = "https://assets.example/app_3_0_about.txt" }.build()
        assertTrue(runBlocking { PoolContext(app).fetch<String>(about) }!!.contains("###"))
        val sections = runBlocking { ApiRequest.api("/v2/user.onboard.events").fetchList<Event>(PoolContext(app)) }
        assertTrue(sections.isNotEmpty() && sections.all { it.section?.events?.isNotEmpty() == true })
        val notes = runBlocking { Pool.fetch<List<Note>>(PoolContext(app), request("/v2/note.similarNotes", true, "note_id" to "5001")) }
        assertEquals(setOf(5002L, 5007L), notes.map { it.id }.toSet())
        // This request yields null from PoolContext.fetch instead of throwing.
        assertEquals(null, runBlocking { PoolContext(app).fetch<Map<String, Any>>(request("/v2/product.get", false, "id" to "1")) })
    }

    @Test
    fun pagesComeAsNotesThenEventsWithTheirNextUrl() {
        val first = call(request("/v2/community.note.list", false, "topic_id" to "7001")) { send<NotesResponse>(it) }
        assertTrue(first is NotesResponse && first.hasMore && !first.hasPrev && first.notes!!.isNotEmpty())
        // The next url from the notes page is used as it stands, and the page it returns parses as
        // EventsResponse.
        val next = ApiRequest.Builder().apply { url = (first as NotesResponse).next }.build()
        val second = call(next) { send<EventsResponse>(it) } as EventsResponse
        assertTrue(second.hasPrev && second.events!!.all { it.type == "note" && it.note != null })
    }

    @Test
    fun aBodyThatDoesNotFitTheTypeFallsBackToAPlainResult() {
        val result = call(ApiRequest.api("/v2/app.splash")) { send<Strict>(it) }
        assertTrue(result !is Strict && result.ok)
    }

    @Test
    fun aFailedCallGivesANetworkError() {
        val missing = call(ApiRequest.api("/v2/no.such.path")) { send<ApiResult>(it) }
        assertEquals("network_error", missing.error?.code)
        assertEquals(app.getString(R.string.error_unable_connect_server), missing.error?.desc)
        // Without STAND_IN, the unreachable address gives error_request as its description,
        // whereas the missing path gave error_unable_connect_server. The finally block restores
        // the property even if the call throws, so later tests still reach the server.
        val standIn = System.clearProperty(ApiClient.STAND_IN)
        val failed = try {
            call(ApiRequest.Builder().apply { url = "https://127.0.0.1:9/x" }.build()) { send<ApiResult>(it) }
        } finally {
            System.setProperty(ApiClient.STAND_IN, standIn)
        }
        assertEquals("network_error", failed.error?.code)
        assertEquals(app.getString(R.string.error_request), failed.error?.desc)
    }

    @Test
    fun aFailureReachesATypedCallerAsItsType() {
        val missing = ApiRequest.api("/v2/no.such.path")
        var failed: CheckUpgradeResponse? = null
        // A typed callback receives a failure as an instance of its own type that carries the
        // network_error, and netAlsoRequest returns the same.
        runBlocking { apiRequest(PoolContext(app), { result: CheckUpgradeResponse, _ -> failed = result }, missing) }
        assertEquals("network_error", failed?.error?.code)
        assertEquals("network_error", netAlsoRequest<CheckUpgradeResponse>(PoolContext(app), missing)?.error?.code)
    }
}
