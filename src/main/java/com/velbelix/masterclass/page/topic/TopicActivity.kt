/*
 * Opens a community topic whose id comes from the "id" extra that newIntent writes. onCreate
 * applies the theme before inflating the layout, records a page view, and gets a TopicViewModel
 * built for that id. It then loads "/v2/community.topic.get" for the view model's topicId,
 * launched on the Pool.UI dispatcher and reported through a Caller wrapping TopicCallback. The
 * view model must exist before the request is built, because the request's id parameter is read
 * from it.
 */
package com.velbelix.masterclass.page.topic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.theme.ThemeColors
import kotlinx.android.synthetic.main.activity_topic.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume

class TopicActivity : AppCompatActivity(), AnkoLogger {
  private lateinit var viewModel: TopicViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ThemeColors.instance.applyTo(this)

    setContentView(R.layout.activity_topic)
    toolbar.also {
      setSupportActionBar(it)
      supportActionBar?.setHomeButtonEnabled(false)
      it.setNavigationOnClickListener { finish() }
    }
    // Clears the toolbar title.
    toolbar.apply { setTitle("") }

    // Absent extras or a missing id give 0L; id 42 tracks "/topics/42/".
    val topicId = intent?.extras?.getLong("id") ?: 0L
    trackPage(
        "/topics/$topicId/",
        false
    )

    // The factory receives the id read from the extras.
    viewModel = ViewModelProvider(this,
        TopicViewModel.Factory(intent?.extras?.getLong("id") ?: 0L)
    )
      .get(TopicViewModel::class.java)
    val caller = Caller(
        this,
        TopicCallback(this, intent?.extras?.getLong("id") ?: 0L)
    )
    val context = caller.context
    val request = ApiRequest.Builder("/v2/community.topic.get")
        .param("id", viewModel.topicId.toString())
        .build()
    val poolContext = PoolContext(context)
    // 在 UI 调度器上加载话题详情
    GlobalScope.launch(Pool.UI) {
      viewModel.load(poolContext, request, caller)
    }
  }

  override fun onResume() {
    super.onResume()
    trackResume()
  }

  companion object {
    fun newIntent(
        context: Context,
        id: Long
    ): Intent {
      // intentFor builds an explicit intent for this activity, and "id" is the key onCreate reads
      // back.
      return context.intentFor<TopicActivity>().apply {
        putExtra("id", id)
      }
    }
  }
}
