/*
 * Video player view built on StandardGSYVideoPlayer that adds quality and speed menus, a subtitle
 * toggle, 10-second skip buttons, picture-in-picture entry points and analytics events.
 * setSupportedQuality stores the available streams and picks a current version, and
 * playCurrentQuality sets up and starts that stream, optionally resuming at the old position.
 * startWindowFullscreen returns a player view that, when it is a VideoPlayer, receives this view's
 * subtitle output, picture-in-picture action and callback; updateLayouts then shows the controls
 * that fit each mode. startPrepare hands the subtitle URL and view to the shared VideoManager.
 * setStateAndUi and setProgressAndTime report playback events through logMediaEvent, and
 * lastProgressPosition makes each progress checkpoint report once per media.
 */
package com.velbelix.masterclass.video

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.analytics.EventTracker
import com.velbelix.masterclass.model.MediaPlayUrl
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.roundPercent
import com.velbelix.masterclass.util.screenSize
import com.velbelix.masterclass.util.toVisibility
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick

// 当前使用exoplayer播放
class VideoPlayer : StandardGSYVideoPlayer, AnkoLogger {
    /**
     * Null until setSupportedQuality is called; it is the list that both popup menus and
     * matchedQualityUrl read.
     */
    private var supportedQuality: List<MediaPlayUrl>? = null
    /**
     * Compared with MediaPlayUrl.version; setSupportedQuality sets it to "converted" when no
     * earlier choice matches the new list.
     */
    private var currentQualityVersion: String? = null
    private var mediaId: String? = null
    /**
     * A non-empty URL shows the subtitle view and a null or empty one hides it; the URL itself is
     * only read in startPrepare, so a new value reaches the player on the next prepare.
     */
    var subTitleUrl: String? = null
        set(value) {
            field = value
            switchSubtitle(!value.isNullOrEmpty())
            updateSubtitle()
        }
    /**
     * Appended to the menu label of the current speed or quality.
     */
    private val selectedMenuTag = " ✓"
    /**
     * List order is menu order; the tick needs an exact float match with mSpeed.
     */
    private val supportedSpeeds = listOf(1.0f, 1.5f, 2.0f, 0.5f, 0.25f)
    private var pictureInPictureAction: View.OnClickListener? = null
    var smallPictureInPictureAction: View.OnClickListener? = null

    /**
     * Highest checkpoint already reported, or -1 for none; it is reset for a new media id, on stop
     * and on completion.
     */
    private var lastProgressPosition = -1
    /**
     * Kept in descending order so find returns the highest checkpoint the progress has passed,
     * e.g. progress 60 gives 50.
     */
    private val progressCheckPoints = listOf(75, 50, 25, 10)

    /**
     * Null when there is no list, no current version, or no entry with that version.
     */
    private val matchedQualityUrl: MediaPlayUrl?
        get() = supportedQuality?.firstOrNull { it.version == currentQualityVersion }

    /**
     * The view's visibility is the only on/off state for subtitles.
     */
    private val subtitleIsOn: Boolean
        get() = subTitleView.visibility == View.VISIBLE

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    /**
     * Fullscreen counts as active when a view with full_id is found under the activity's content
     * root; only then are the nav keys hidden and the last listener told, and the result reports
     * whether it was found.
     */
    override fun backFromFull(context: Context?): Boolean {
        val vp = CommonUtil.scanForActivity(context)
            .findViewById<View>(Window.ID_ANDROID_CONTENT) as ViewGroup
        var fullScreen = false
        if (vp.findViewById<View>(R.id.full_id) != null) {
            fullScreen = true
            CommonUtil.hideNavKey(context)
            val listener = VideoManager.instance().lastListener()
            listener?.onBackFullscreen()
        }
        return fullScreen
    }

    /**
     * After the base class removes the fullscreen view, the exit is recorded and the controls are
     * laid out for normal mode.
     */
    override fun clearFullscreenLayout() {
        super.clearFullscreenLayout()
        info { "video player back from full" }
        EventTracker.instance.track("exit_fullscreen")
        updateLayouts()
    }


    /**
     * Percent is position over duration, forced to 0 when duration is not positive so no division
     * by zero occurs; e.g. 30000 of 120000 ms gives 0.25 before roundPercent. A null mediaId is
     * sent as an empty string.
     */
    private fun logMediaEvent(action: String) {
        val percent = if (duration > 0) currentPositionWhenPlaying.toFloat() / duration else 0.0f
        EventTracker.instance.track(
            action,
            mapOf(
                "media" to (mediaId ?: ""),
                "timestamp" to currentPositionWhenPlaying.toString(),
                "duration" to duration.toString(),
                "percent" to roundPercent(percent).toString()
            )
        )
    }

    fun playCurrentQuality(isResume: Boolean, title: String?) {
        // The position is read before setUp so the resume point comes from the stream being
        // replaced.
        val position = currentPositionWhenPlaying
        // Without a matching stream, nothing is set up or started.
        matchedQualityUrl?.url?.let { url ->
            info { "video player start play $url" }
            setUp(url, true, title ?: mTitle)
            if (isResume) {
                setSeekOnStart(position.toLong())
            }
            startPlayLogic()
        }
    }

    /**
     * Only stores the streams and updates the quality icon; playback starts through
     * playCurrentQuality. A different media id clears the checkpoint record so progress is
     * reported again.
     */
    fun setSupportedQuality(urls: List<MediaPlayUrl>, mediaId: String?) {
        if (mediaId != this.mediaId) {
            lastProgressPosition = -1
        }
        this.mediaId = mediaId
        supportedQuality = urls
        if (urls.isEmpty()) {
            currentQualityVersion = null
        } else {
            // A version that still exists in the new list is kept; otherwise "converted" is
            // chosen, and if no entry has that version, matchedQualityUrl stays null.
            if (currentQualityVersion == null || matchedQualityUrl == null) {
                currentQualityVersion = "converted"
            }
            updateQuality()
        }
    }

    /**
     * The small window is half the screen width with a 16:9 height, width/2 × 9/16 = width × 9/32;
     * a 1080 px wide screen gives 540 × 303.
     */
    fun showSmallVideo() {
        val size = ThemeColors.instance.context.screenSize()
        showSmallVideo(Point(size.width / 2, size.width * 9 / 32), true, true)
    }

    val backView: View
        get() = findViewById<ImageView>(R.id.custom_back)

    val subTitleView: SubtitleView
        get() = findViewById<SubtitleView>(R.id.subtitle_view)

    /**
     * Refreshes the switch icon so it matches the new visibility.
     */
    fun switchSubtitle(isOn: Boolean) {
        info { "subtitle switch is $isOn" }
        subTitleView.visibility = isOn.toVisibility()
        updateSubtitle()
    }

    override fun hideSmallVideo() {
        EventTracker.instance.track("exit_pip")
        super.hideSmallVideo()
    }

    /**
     * In normal mode only the combined settings menu and back button show; in fullscreen the
     * separate speed, quality and subtitle buttons and the title show, and the top and bottom bars
     * get 8 dp right padding.
     */
    private fun updateLayouts() {
        findViewById<ImageView>(R.id.settings).visibility = (!mIfCurrentIsFullscreen).toVisibility()
        findViewById<ImageView>(R.id.change_speed).visibility = mIfCurrentIsFullscreen.toVisibility()
        updateSubtitle()
        updateQuality()
        findViewById<ImageView>(R.id.custom_back).visibility = (!mIfCurrentIsFullscreen).toVisibility()
        val isFull = mIfCurrentIsFullscreen
        val padding = (if (isFull) ThemeColors.instance.dpToPx(8) else 0.0f).toInt()
        findViewById<FrameLayout>(R.id.layout_top).setPadding(0, 0, padding, 0)
        findViewById<FrameLayout>(R.id.layout_bottom).setPadding(0, 0, padding, 0)
        findViewById<TextView>(R.id.title).visibility = mIfCurrentIsFullscreen.toVisibility()
    }

    override fun init(context: Context?) {
        // The base init inflates the layout, so the findViewById calls below must follow it.
        super.init(context)
        // A null context skips all custom wiring below.
        if (context == null) {
            return
        }
        val buttonPadding = ThemeColors.instance.dpToPx(12).toInt()
        findViewById<FloatingActionButton>(R.id.start_button).setOnClickListener(this)
        // Start clicks now arrive through start_button, which is registered to this view and
        // handled in onClick.
        mStartButton.setOnClickListener(null) //取消上层干扰事件
        findViewById<ImageView>(R.id.prev_button).onClick {
            // Going back is clamped at 0; going forward is not clamped here. Both go through the
            // overridden seekTo, so each press logs a seek event.
            seekTo((currentPositionWhenPlaying - 10_000).coerceAtLeast(0).toLong())
        }
        findViewById<ImageView>(R.id.next_button).onClick {
            seekTo((currentPositionWhenPlaying + 10_000).toLong())
        }
        backView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        // The normal-mode settings menu lists speeds followed by qualities, since the separate
        // speed and quality buttons are hidden outside fullscreen.
        findViewById<ImageView>(R.id.settings).onClick {
            val popup = PopupMenu(context, findViewById(R.id.settings))
            supportedSpeeds.forEach { speed ->
                val label = "${speed}x" + if (speed == mSpeed) selectedMenuTag else ""
                popup.menu.add(label).setOnMenuItemClickListener {
                    setSpeedPlaying(speed, true)
                    true
                }
            }
            supportedQuality?.forEach { url ->
                val label = url.version + if (url.version == currentQualityVersion) selectedMenuTag else ""
                popup.menu.add(label).setOnMenuItemClickListener {
                    // Choosing a quality restarts playback on the new stream from the current
                    // position.
                    currentQualityVersion = url.version
                    updateQuality()
                    playCurrentQuality(true, null)
                    true
                }
            }
            popup.show()
        }
        findViewById<ImageView>(R.id.quality).onClick {
            val popup = PopupMenu(context, findViewById(R.id.quality))
            supportedQuality?.forEach { url ->
                val label = url.version + if (url.version == currentQualityVersion) selectedMenuTag else ""
                popup.menu.add(label).setOnMenuItemClickListener {
                    currentQualityVersion = url.version
                    updateQuality()
                    playCurrentQuality(true, null)
                    true
                }
            }
            popup.show()
        }
        findViewById<ImageView>(R.id.change_speed).onClick {
            val popup = PopupMenu(context, findViewById(R.id.change_speed))
            supportedSpeeds.forEach { speed ->
                val label = "${speed}x" + if (speed == mSpeed) selectedMenuTag else ""
                popup.menu.add(label).setOnMenuItemClickListener {
                    setSpeedPlaying(speed, true)
                    true
                }
            }
            popup.show()
        }
        // 12 dp is the normal-mode size; startWindowFullscreen sets 16 dp on the fullscreen view
        // and resolveNormalVideoShow restores 12 dp.
        findViewById<SubtitleView>(R.id.subtitle_view)
            .setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        findViewById<ImageView>(R.id.subtitle_switch).onClick {
            switchSubtitle(!subtitleIsOn)
        }
        findViewById<ImageView>(R.id.picture_in_picture).onClick {
            showSmallVideo()
        }
        findViewById<ImageView>(R.id.picture_in_picture).visibility = View.VISIBLE
        val progressPadding = ThemeColors.instance.dpToPx(8).toInt()
        findViewById<SeekBar>(R.id.progress).setPadding(0, progressPadding, 0, progressPadding)
        updateLayouts()
    }

    /**
     * The quality button shows only in fullscreen with a non-empty list; "converted" gets the SD
     * icon and any other version the HD icon.
     */
    private fun updateQuality() {
        if (mIfCurrentIsFullscreen) {
            findViewById<ImageView>(R.id.quality).visibility = (!supportedQuality.isNullOrEmpty()).toVisibility()
            findViewById<ImageView>(R.id.quality).setImageResource(
                if (currentQualityVersion == "converted") {
                    R.drawable.ic_sd_white_24
                } else {
                    R.drawable.ic_hd_24px
                }
            )
        } else {
            findViewById<ImageView>(R.id.quality).visibility = View.GONE
        }
    }

    private fun updateSubtitle() {
        // The switch shows only in fullscreen, and its icon follows subtitleIsOn.
        findViewById<ImageView>(R.id.subtitle_switch).visibility = mIfCurrentIsFullscreen.toVisibility()
        if (subtitleIsOn) {
            findViewById<ImageView>(R.id.subtitle_switch).setImageResource(R.drawable.ic_subtitles_24px)
        } else {
            findViewById<ImageView>(R.id.subtitle_switch).setImageResource(R.drawable.ic_subtitles_off_24px)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // clickStartIcon runs for the start button, and the base handler then still receives
            // the same click.
            R.id.start_button -> clickStartIcon()
        }
        super.onClick(v)
    }

    override fun releaseVideos() {
        // The current listener is told playback completed before the shared player is released.
        VideoManager.instance().listener()?.onCompletion()
        VideoManager.instance().releaseMediaPlayer()
    }

    override fun resolveNormalVideoShow(
        oldF: View?,
        vp: ViewGroup?,
        videoPlayer: GSYVideoPlayer
    ) {
        super.resolveNormalVideoShow(oldF, vp, videoPlayer)
        // On returning from fullscreen, the fullscreen view's subtitle view is removed from the
        // player's text output and the normal 12 dp size is set again.
        if (videoPlayer is VideoPlayer) {
            val holder = VideoManager.instance().player as PlayerManager
            holder.mediaPlayer?.mInternalPlayer?.removeTextOutput(videoPlayer.subTitleView)
            subTitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        }
        info { "video player goto normal state" }
        updateLayouts()
    }

    /**
     * Logged before seeking, so the event's timestamp is the position before the jump.
     */
    override fun seekTo(position: Long) {
        logMediaEvent("seek")
        super.seekTo(position)
    }

    /**
     * Null hides the button; otherwise the action replaces the showSmallVideo listener set in
     * init.
     */
    fun setAsPictureInPicture(action: View.OnClickListener?) {
        pictureInPictureAction = action
        if (action == null) {
            findViewById<ImageView>(R.id.picture_in_picture).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.picture_in_picture).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.picture_in_picture).setOnClickListener(action)
        }
    }

    override fun setProgressAndTime(
        progress: Int,
        secProgress: Int,
        currentTime: Int,
        totalTime: Int,
        forceChange: Boolean
    ) {
        // 每个进度节点只上报一次
        progressCheckPoints.find { progress > it }?.let {
            // Only a checkpoint higher than the last one reports. E.g. with last = 10, progress 30
            // gives 25 and reports; later progress 30 gives 25 again and is skipped, and jumping
            // from 5 to 80 reports 75 only.
            if (it > lastProgressPosition) {
                lastProgressPosition = it
                logMediaEvent("progress")
            }
        }
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime, forceChange)
    }

    override fun setStateAndUi(state: Int) {
        // Each event comes from comparing the new state with mCurrentState, so logging must run
        // before super updates the current state.
        when (state) {
            CURRENT_STATE_NORMAL -> {
                // Stop is logged only when leaving preparing, playing or pause, not when the view
                // is already idle.
                if (mCurrentState == CURRENT_STATE_PREPAREING
                    || mCurrentState == CURRENT_STATE_PLAYING
                    || mCurrentState == CURRENT_STATE_PAUSE
                ) {
                    logMediaEvent("stop")
                    lastProgressPosition = -1
                }
            }
            CURRENT_STATE_PLAYING -> {
                if (mCurrentState == CURRENT_STATE_PREPAREING
                    || mCurrentState == CURRENT_STATE_PAUSE
                ) {
                    logMediaEvent("play")
                }
            }
            CURRENT_STATE_PAUSE -> {
                if (mCurrentState == CURRENT_STATE_PLAYING) {
                    logMediaEvent("pause")
                }
            }
            CURRENT_STATE_AUTO_COMPLETE -> {
                logMediaEvent("finish")
                // Reset too, so a replay after the end reports its checkpoints again.
                lastProgressPosition = -1
            }
        }
        super.setStateAndUi(state)
    }

    override fun showSmallVideo(
        size: Point,
        actionBar: Boolean,
        statusBar: Boolean
    ): GSYBaseVideoPlayer {
        val player = super.showSmallVideo(size, actionBar, statusBar)
        // The small window gets the small_open button only when an action has been set.
        if (player is VideoPlayer && smallPictureInPictureAction != null) {
            player.findViewById<ImageView>(R.id.small_open)?.visibility = View.VISIBLE
            player.findViewById<ImageView>(R.id.small_open)?.setOnClickListener(
                smallPictureInPictureAction
            )
        }
        return player
    }

    /**
     * Follows the base prepare sequence but passes subtitleUrl and subTitleView to
     * VideoManager.prepare: the previous listener is told of completion, this view becomes the
     * listener, transient audio focus is requested and the screen is kept on when the context is
     * an Activity.
     */
    override fun startPrepare() {
        getGSYVideoManager().listener()?.onCompletion()
        Debuger.printfLog("onStartPrepared")
        mVideoAllCallBack?.onStartPrepared(mOriginUrl, mTitle, this)
        getGSYVideoManager().setListener(this)
        getGSYVideoManager().setPlayTag(mPlayTag)
        getGSYVideoManager().playPosition = mPlayPosition
        mAudioManager.requestAudioFocus(
            onAudioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        try {
            (mContext as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mBackUpPlayingBufferState = -1
        getGSYVideoManager().prepare(
            mUrl,
            subTitleUrl,
            subTitleView,
            mMapHeadData ?: HashMap(),
            mLooping,
            mSpeed,
            mCache,
            mCachePath,
            mOverrideExtension
        )
        // Moving to preparing logs no event, because setStateAndUi has no branch for that state.
        setStateAndUi(CURRENT_STATE_PREPAREING)
    }

    override fun startWindowFullscreen(
        context: Context?,
        actionBar: Boolean,
        statusBar: Boolean
    ): GSYBaseVideoPlayer? {
        // The new fullscreen view is attached to the player's subtitle output with a 16 dp size
        // and receives this view's picture-in-picture action and callback.
        val player = super.startWindowFullscreen(context, actionBar, statusBar)
        if (player is VideoPlayer) {
            val holder = VideoManager.instance().player as PlayerManager
            holder.mediaPlayer?.mInternalPlayer?.addTextOutput(player.subTitleView)
            player.subTitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            player.setAsPictureInPicture(pictureInPictureAction)
            player.setVideoAllCallBack(mVideoAllCallBack)
            EventTracker.instance.track("enter_fullscreen", null)
        }
        return player
    }

    override fun touchSurfaceUp() {
        // Logs a seek whenever a touch on the surface ends, taking the position before the base
        // class applies any drag.
        logMediaEvent("seek")
        super.touchSurfaceUp()
    }

    override fun updateStartImage() {
        // When the start control is a layout containing the round button, that button shows pause
        // while playing and play in every other state.
        if (mStartButton is ViewGroup) {
            val button = (mStartButton as ViewGroup).findViewById<FloatingActionButton>(R.id.start_button)
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                button.setImageResource(R.drawable.ic_pause_24px)
            } else {
                button.setImageResource(R.drawable.ic_play_arrow_24px)
            }
        } else {
            super.updateStartImage()
        }
    }

    override fun getGSYVideoManager(): VideoManager {
        // The shared manager gets the application context on every call before it is returned.
        VideoManager.instance().initContext(context.applicationContext)
        return VideoManager.instance()
    }

    override fun getEnlargeImageRes(): Int = R.drawable.ic_baseline_fullscreen_24px

    /**
     * backFromFull also looks for this id to detect fullscreen.
     */
    override fun getFullId(): Int = R.id.full_id

    override fun getLayoutId(): Int = R.layout.video_player

    override fun getShrinkImageRes(): Int = R.drawable.ic_baseline_fullscreen_exit_24px

    override fun getSmallId(): Int = R.id.small_id
}
