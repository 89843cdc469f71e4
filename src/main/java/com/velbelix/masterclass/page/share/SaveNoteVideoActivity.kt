/*
 * Asks the server to make a video of a shared note, then polls until the video is ready and hands
 * its URL to the downloader. processShareTarget calls submit, which posts the create request off
 * the UI thread. An ok result starts waiting, which checks the note's status every 3 seconds and
 * schedules itself again while the status is "generating". "finished" starts the download and
 * closes the activity; a failed result, a non-video response or an unknown status shows a toast
 * and closes it. Both requests go through fetchNoteVideo, which turns HTTP and parse errors into
 * an ApiResult with ok false instead of throwing.
 */
package com.velbelix.masterclass.page.share

import android.app.DownloadManager
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.action.ShareTarget
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.NoteVideoResponse
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.util.UpgradeDownloader
import common.tools.support.helper.ApiHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class SaveNoteVideoActivity : BaseShareActivity() {

    private fun generateFailed() {
        Toast.makeText(this, getString(R.string.hint_failed_generate_file), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Each call posts one poll 3000 ms later on the first child of the content view. times counts
     * the polls already made, so with the limit below the activity waits at most about 120 × 3 s =
     * 360 s while the status stays "generating".
     */
    private fun waiting(noteId: String, times: Int = 0) {
        // Give up after 120 polls
        if (times >= 120) {
            generateFailed()
            return
        }

        val content = findViewById<View>(android.R.id.content)
        (content as? ViewGroup)?.getChildAt(0)?.postDelayed({
            val request = ApiHelper.buildRequest("note_id", noteId,
                    ApiHelper.newBuilder("/v2/note.video.get"))

            val context = PoolContext(this)
            GlobalScope.launch(Pool.UI) {
                var result = withContext(Pool.NET) {
                    // alive is checked before and after the blocking call, so a result that
                    // arrives after the activity is gone becomes null and the UI block does
                    // nothing.
                    if (!context.alive) return@withContext null

                    return@withContext fetchNoteVideo(request)?.apply {
                        if (!context.alive) return@withContext null
                    }
                }

                if (result != null) {
                    // Any exception thrown from here to the end of the block is only printed; no
                    // toast is shown and the activity stays open.
                    try {
                        context.get()

                        if (!result.ok) {
                            generateFailed()
                            return@launch
                        }

                        // A body that could only be parsed as a plain ApiResult (see parseResult)
                        // fails this cast, so an ok reply without video fields counts as a
                        // failure.
                        val response = result as? NoteVideoResponse
                        if (response == null) {
                            generateFailed()
                            return@launch
                        }

                        // "generating" recurses with times + 1, which schedules another delayed
                        // poll rather than looping on this thread.
                        when (response.status) {
                            "generating" -> waiting(noteId, times + 1)
                            "finished" -> download(response.url)
                            else -> generateFailed()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, 3000L)
    }

    /**
     * Runs the call synchronously on the calling thread, which is why both callers wrap it in
     * Pool.NET. A non-2xx response is closed and mapped to network_error with the server message,
     * and any throwable to network_error with the request message. Every branch returns a result;
     * the nullable type only matters to the callers' ?. chains.
     */
    private fun fetchNoteVideo(request: ApiRequest): ApiResult? {
        return if (request.method == Method.GET) {
            try {
                val httpRequest = Request.Builder().url(buildUrl(request)).build()
                val response = request.requestClient.newCall(httpRequest).execute()
                request.debug("get request finish, $httpRequest -> $response")

                if (response.isSuccessful) {
                    parseResult(response)
                } else {
                    response.close()
                    val error = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    networkError(error)
                }
            } catch (e: Throwable) {
                request.error("get request error", e)
                val error = FrappuccinoApp.getApp().getString(R.string.error_request)

                networkError(error)
            }
        } else {
            try {
                val body = request.body
                // With a body, the request is sent as multipart form data: the body goes in a part
                // named "file" and the params become extra fields. Without a body, the params are
                // sent URL-encoded.
                val requestBody = if (body != null) {
                    MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", body)
                        request.params?.forEach { (k, v) -> addFormDataPart(k, v) }
                    }.build()
                } else {
                    FormBody.Builder().apply {
                        request.params?.forEach { (k, v) -> add(k, v) }
                    }.build()
                }

                val httpRequest = Request.Builder().post(requestBody).url(buildUrl(request)).build()
                val response = request.requestClient.newCall(httpRequest).execute()
                request.debug("post request finish, $httpRequest -> $response")

                if (response.isSuccessful) {
                    parseResult(response)
                } else {
                    response.close()
                    val error = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                    networkError(error)
                }
            } catch (e: Throwable) {
                request.error("post request error", e)
                val error = FrappuccinoApp.getApp().getString(R.string.error_request)
                networkError(error)
            }
        }
    }

    private fun parseResult(response: Response): ApiResult {
        if (!response.isSuccessful) {
            val reason = FrappuccinoApp.getApp().getString(R.string.error_network)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", reason)
            }
        }
        // string() reads the whole body. A null body, or a failure in the fallback parse below,
        // throws out to fetchNoteVideo, which maps it to network_error.
        val json = response.body?.string()
        // Fall back to a plain result when the body is not a video response
        return try {
            ApiResult.jsonParser.adapter(NoteVideoResponse::class.java).fromJson(json!!)!!
        } catch (e: Exception) {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(json!!)!!
        }
    }

    private fun networkError(reason: String) = ApiResult().apply {
        ok = false
        error = ErrorInfo("network_error", reason)
    }

    /**
     * The download is only queued, with a notification shown only when it completes. The activity
     * finishes at once without waiting for the file.
     */
    private fun download(url: String) {
        UpgradeDownloader.download(
                this, url,
                description = getString(R.string.tag_note_video), notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
        )

        finish()
    }

    /**
     * Follows the same alive-guarded pattern as waiting, but calls the create endpoint. Only an ok
     * result starts polling, from times 0, and no field of the create response is read.
     */
    private fun submit(id: String) {
        val request = ApiHelper.buildRequest("note_id", id,
                ApiHelper.newBuilder("/v2/note.video.create"))

        val context = PoolContext(this)
        GlobalScope.launch(Pool.UI) {
            val result = withContext(Pool.NET) {
                if (!context.alive) return@withContext null

                return@withContext fetchNoteVideo(request)?.apply {
                    if (!context.alive) return@withContext null
                }
            }

            if (result != null) {
                try {
                    context.get()

                    if (result.ok) {
                        waiting(id)
                    } else {
                        generateFailed()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun processShareTarget(shareTarget: ShareTarget): Boolean {
        if (isShareAllowed()) {
            shareTarget.apply {
                // The !! throws if the share target has no note id.
                submit(noteId!!)
            }
        }
        // false is returned whether or not the share was allowed and submitted.
        return false
    }

    override fun network(): String {
        return "video"
    }
}
