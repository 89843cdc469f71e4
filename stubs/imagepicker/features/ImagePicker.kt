/*
 * Picks an image through the system chooser. start stores the application context that getImages
 * later needs to copy a content: uri into the cache; without it, getImages returns an empty list.
 */
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.esafirm.imagepicker.model.Image
import java.io.File

/**
 * Picks images through the system's chooser (ACTION_GET_CONTENT); the picked file comes back in
 * the result intent's data, a file: or content: uri, and is read as an [Image] with a file path.
 */
class ImagePicker private constructor(private val activity: Activity) {

    fun single(): ImagePicker = this

    fun start() {
        appContext = activity.applicationContext
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(pick, null), RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553

        private var appContext: Context? = null

        @JvmStatic
        fun create(activity: Activity) = ImagePicker(activity)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        /** The picked image; a content: uri is copied to a file first. */
        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            val uri = data?.data ?: return emptyList()
            val file = if (uri.scheme == "file") File(uri.path!!) else {
                val context = appContext ?: return emptyList()
                File(context.cacheDir, "picked-${System.currentTimeMillis()}").also { out ->
                    context.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
            return listOf(Image(file.hashCode().toLong(), file.name, file.path))
        }
    }
}
