/*
 * Uploads the local file behind a uri as the request body of file.upload, with the extension sent
 * as the type param; the caller receives the answer.
 */
package core.app.base.util

import android.net.Uri
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.fetch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads a picked file (a "jpg" photo or an "mp4" video); the caller gets the stored file's url
 * as its Image or Video.
 */
object FileUploader {
    fun upload(caller: Caller, uri: Uri, ext: String) {
        val request = ApiRequest.Builder("/v2/file.upload").apply {
            // The MIME type follows ext: "mp4" gives "video/mp4", anything else becomes an image
            // type, so "jpg" gives "image/jpg". uri.path must name a readable local file.
            body = File(uri.path!!).asRequestBody((if (ext == "mp4") "video/$ext" else "image/$ext").toMediaType())
        }.param("type", ext).build()
        caller.fetch(request)
    }
}
