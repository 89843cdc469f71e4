/*
 * Builds a request to the avatar endpoint whose body is the file at the URI's path, typed
 * image/<ext>, with the extension also sent as param type. It sends the request through the
 * caller, which reads the answer as an AccountResponse.
 */
package app.main.core.common

import android.net.Uri
import com.velbelix.masterclass.api.AccountResponse
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads a picture file as the account's avatar; the caller gets the account the server answers
 * with.
 */
object AvatarUploader {
    fun upload(caller: Caller, uri: Uri, ext: String) {
        val request = ApiRequest.Builder("/v1/account.uploadAvatar").apply {
            // For ext "png" the media type is image/png and the type param is "png".
            body = File(uri.path!!).asRequestBody("image/$ext".toMediaType())
        }.param("type", ext).build()
        caller.send<AccountResponse>(request)
    }
}
