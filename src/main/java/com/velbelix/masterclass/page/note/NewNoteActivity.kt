/*
 * Lets the user compose and publish a note made of text plus at most one photo or video. The
 * publish button and a back press with content both lead to saveNote, which first uploads any
 * attached media through FileUploader and then calls uploadNote to submit the annotation with the
 * returned Image or Video. Picker results arrive in onActivityResult and pass through showPhoto or
 * showVideo, which keep imageUri and videoUri mutually exclusive. A loading dialog stays up from
 * saveNote until stopLoading cancels it on completion or error.
 */
package com.velbelix.masterclass.page.note

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.model.Annotation
import com.velbelix.masterclass.model.Image
import com.velbelix.masterclass.model.Video
import com.velbelix.masterclass.page.account.LoginActivity

import com.velbelix.masterclass.account.AccountManager
import core.app.base.service.AnnotationService
import core.app.base.util.FileUploader
import com.velbelix.masterclass.util.ViewUtils

import com.esafirm.imagepicker.features.ImagePicker
import net.alhazmy13.mediapicker.Video.VideoConfig
import net.alhazmy13.mediapicker.Video.VideoPicker

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_new_note.*
import kotlinx.android.synthetic.main.activity_new_note.view.*

import net.alhazmy13.mediapicker.Video.VideoActivity

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.toast
import com.velbelix.masterclass.util.createAlertBuilder

/**
 * 发布笔记
 */
class NewNoteActivity : AppCompatActivity(), AnkoLogger {

  /**
   * Created on the first saveNote call and reused by later saves; dropped in onDestroy.
   */
  private var loadingDialog: Dialog? = null

  /**
   * At most one of these is non-null at a time, because showPhoto clears the video and showVideo
   * clears the photo.
   */
  private var videoUri: Uri? = null
  private var imageUri: Uri? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_new_note)

    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    toolbar.setNavigationOnClickListener { onBackPressed() }
    toolbar.action_main.onClick {
      // With no text and no media, a hint is shown instead of saving.
      if (hasContent()) saveNote()
      else toast(getString(R.string.hint_no_published))
    }

    app_bar_bottom.setOnMenuItemClickListener {
      when (it.itemId) {
        R.id.action_photo -> selectPhoto()
        R.id.action_video -> selectVideo()
      }
      true
    }

    ViewUtils.showKeyboard(text_annotation)
  }

  override fun onBackPressed() {
    // With content, the dialog asks whether to publish; the negative button finishes the activity
    // and discards the draft without saving.
    if (hasContent()) {
      createAlertBuilder()
        .setMessage(getString(R.string.hint_publish_note))
        .setPositiveButton(getString(R.string.action_publish_note)) { _, _ -> saveNote() }
        .setNegativeButton(getString(R.string.action_cancel)) { _, _ -> finish() }
        .show()
    } else {
      super.onBackPressed()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // 53213 is the request code selectVideo passes, so this branch handles only the video picker,
    // and only the first returned path is used.
    if (requestCode == 53213 && resultCode == Activity.RESULT_OK) {
      val videoPathList: ArrayList<String>? = data?.getStringArrayListExtra("EXTRA_VIDEO_PATH")
      info { "pick video $videoPathList" }
      if (videoPathList != null && videoPathList.isNotEmpty()) {
        showVideo(Uri.fromFile(File(videoPathList.first())))
      }

    } else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
      val images = ImagePicker.getImages(data)
      if (images.isNotEmpty()) {
        showPhoto(Uri.fromFile(File(images.first().path)))
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    loadingDialog = null
  }

  private fun hasContent(): Boolean {
    // Text counts when it is non-empty, so whitespace alone still counts as content.
    return imageUri != null
      || videoUri != null
      || !text_annotation.text.isNullOrEmpty()
  }

  private fun selectPhoto() {
    val picker = ImagePicker.create(this)
    picker.single()
    picker.start()
  }

  private fun selectVideo() {
    val activityWeakReference: WeakReference<NewNoteActivity> = WeakReference(this)

    val config = VideoConfig()
    config.mode = VideoPicker.Mode.GALLERY
    config.debug = true

    val intent = VideoActivity.getCallingIntent(activityWeakReference.get(), config)
    activityWeakReference.get()?.startActivityForResult(intent, 53213)
  }

  private fun saveNote() {
    if (loadingDialog == null) {
      val message = getString(R.string.hint_processing_saving)
      loadingDialog = ViewUtils.progressDialog(this, message).create()
    }

    loadingDialog?.show()

    ViewUtils.hideKeyboard(text_annotation)

    // The local copy lets the mutable property smart-cast to a non-null Uri; a photo is checked
    // before a video, and text-only notes skip uploading.
    val imageUri = imageUri
    if (imageUri != null) {
      // On success the uploaded Image goes to uploadNote; on failure stopLoading hides the dialog
      // and shows the error.
      FileUploader.upload(Caller<Image>(this) { image, errorMsg ->
        if (image != null) uploadNote(image = image)
        else stopLoading(errorMsg)
      }, imageUri, "jpg")

    } else {
      val videoUri = videoUri
      if (videoUri != null) {
        FileUploader.upload(Caller<Video>(this) { video, errorMsg ->
          if (video != null) uploadNote(video = video)
          else stopLoading(errorMsg)
        }, videoUri, "mp4")

      } else if (!text_annotation.text.isNullOrEmpty()) {
        uploadNote()

      }
    }
  }

  private fun showPhoto(imageUri: Uri?) {
    this.imageUri = imageUri
    if (imageUri != null) {
      image_annotation.visibility = View.VISIBLE
      image_annotation_url.setImageURI(this.imageUri)
      image_annotation.action_close.onClick { hidePhoto() }
      // Choosing a photo clears any video, stopping playback and hiding the video panel.
      showVideo(null)

    } else {
      image_annotation.visibility = View.GONE
    }
  }

  private fun showVideo(videoUri: Uri?) {
    this.videoUri = videoUri
    if (videoUri != null) {
      video_annotation.visibility = View.VISIBLE

      video_annotation.action_video_close.onClick { hideVideo() }

      video_player.setVideoURI(this.videoUri)
      video_player.start()

      // No loop occurs here, because showPhoto(null) only hides the photo panel and never calls
      // showVideo.
      hidePhoto()

    } else {
      video_annotation.visibility = View.GONE

      video_player.stopPlayback()
    }
  }

  private fun hidePhoto() {
    showPhoto(null)
  }

  private fun hideVideo() {
    showVideo(null)
  }

  private fun stopLoading(errorMsg: String?) {
    loadingDialog?.cancel()
    // A null or empty message closes the dialog silently.
    if (!errorMsg.isNullOrEmpty()) toast(errorMsg)
  }

  private fun uploadNote(image: Image? = null, video: Video? = null) {
    info { "upload note for $image and text ${text_annotation.text}" }

    // An id is read only when its extra exists, so a missing id becomes null rather than 0. For
    // example, start(context) with its defaults puts only topic_id=0, giving docId null and
    // topicId 0.
    val docId = if (this.intent != null && this.intent.hasExtra("doc_id"))
      this.intent.getLongExtra("doc_id", 0) else null

    val topicId = if (this.intent != null && this.intent.hasExtra("topic_id"))
      this.intent.getLongExtra("topic_id", 0) else null

    val text = text_annotation.text?.toString()
    // The text is always included; media takes precedence over text alone, and the annotation is
    // null only when there is no media and the text is empty.
    val annotation = when {
      image != null -> Annotation(text, images = listOf(image))
      video != null -> Annotation(text, videos = listOf(video))
      !text.isNullOrEmpty() -> Annotation(text)
      else -> null
    }

    AnnotationService.instance.submit(docId, topicId,
      annotation = annotation,
      callback = Caller<Any>(this) { _, errorMsg ->
        stopLoading(errorMsg)
        // The screen closes only when submit reports no error message; otherwise it stays open so
        // the user can retry.
        if (errorMsg.isNullOrEmpty()) finish()
      })
  }

  companion object Launcher {

    fun start(context: Context, docId: Long? = null, topicId: Long? = 0) {
      // A signed-out user is sent to LoginActivity with "reply" instead of the editor.
      if (!AccountManager.instance.isLoggedIn()) {
        LoginActivity.start(context, "reply")

      } else {
        val intent = context.intentFor<NewNoteActivity>()

        docId?.let { intent.putExtra("doc_id", it) }
        // topicId defaults to 0, so the extra is added unless the caller passes null explicitly.
        topicId?.let { intent.putExtra("topic_id", it) }

        context.startActivity(intent)
      }
    }

  }

}
