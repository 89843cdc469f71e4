package net.alhazmy13.mediapicker.Video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.File

/** The options of a pick: where the videos come from, and whether the picker logs. */
class VideoConfig {
    var mode = VideoPicker.Mode.GALLERY
    var debug = false
}

class VideoPicker {
    enum class Mode { GALLERY }
}

/**
 * Picks a video through the system's chooser and answers, as the picker does, with its file path in
 * the list EXTRA_VIDEO_PATH; a content: uri is copied to a file first.
 */
class VideoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(pick, null), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) {
            val file = if (uri.scheme == "file") File(uri.path!!) else File(cacheDir, "picked-${System.currentTimeMillis()}.mp4").also { out ->
                contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
            }
            setResult(RESULT_OK, Intent().putStringArrayListExtra("EXTRA_VIDEO_PATH", arrayListOf(file.path)))
        }
        finish()
    }

    companion object {
        /**
         * The config is ignored, so mode and debug never reach the activity, which always uses the
         * system chooser.
         */
        @JvmStatic
        fun getCallingIntent(context: Context?, config: VideoConfig): Intent = Intent(context, VideoActivity::class.java)
    }
}
