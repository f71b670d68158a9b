/*
 * Plays one video full screen in landscape through the player SDK, taking the resume position and
 * season title from the device proxy and sending the stop position back to it. onStart launches
 * player setup on a single-thread coroutine dispatcher: it creates a player, checks the playback
 * token, fetches playback resources, registers event listeners and starts the content. onStop
 * saves the position, restores any ducked volume, gives up audio focus and destroys the player.
 * Player events set the shared flags isVideoPlaying and isContentLoaded and post UI work through
 * the main-thread handler to the UI manager. Playing always asks for audio focus first, and focus
 * changes then duck the volume, pause or resume.
 */
package com.amazon.tahoe.react.rothko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.media.AudioAttributes
import android.media.AudioAttributes.CONTENT_TYPE_MOVIE
import android.media.AudioAttributes.USAGE_MEDIA
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED
import android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.AudioManager.STREAM_MUSIC
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.KeyPerformanceEventTracker
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.rothko.deviceproxy.DeviceProxy
import com.amazon.tahoe.react.rothko.deviceproxy.PlaybackResourceService
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamEvent.stop
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamService
import com.amazon.video.sdk.PlayerSdk
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.ContentState
import com.amazon.video.sdk.player.EventListener
import com.amazon.video.sdk.player.FeatureConfigs
import com.amazon.video.sdk.player.PlaybackState
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.player.PlayerConfigData
import com.amazon.video.sdk.player.PlayerEvent.ContentError
import com.amazon.video.sdk.player.PlayerEvent.ContentStateChange
import com.amazon.video.sdk.player.PlayerEvent.PlaybackStateChange
import com.amazon.video.sdk.player.PlayerEvent.PlayerError
import com.amazon.video.sdk.player.PlayerEvent.TimeDataChange
import com.amazon.video.sdk.player.PlayerEvent.TimelineChange
import com.amazon.video.sdk.player.PlayerEvent.TimelineEnded
import com.amazon.video.sdk.player.error.ErrorDomain
import com.amazon.video.sdk.player.timeline.TimeUnit.CONTENT_MILLIS
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetEvent.VideoPreviewChange
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetEventListener
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureConfig
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.StreamFeatureConfig
import com.amazon.video.sdk.stream.TimedTextStreamMatcher

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * VideoPlayerActivity is a video player activity for Rothko,
 * which uses Video SDK for playing video and Device Proxy for retrieving information from the device.
 */

class VideoPlayerActivity: FreeTimeBaseActivity(), Feature {
    /**
     * Read from the launch intent's feature params. While it is null, launchPlayback does nothing
     * and no stop position is ever sent.
     */
    private var asin: String? = null
    /**
     * Assigned only in the playback resources callback, which also registers the Ready listener
     * that reads it. The title is therefore set before any Ready event can use it.
     */
    private lateinit var seasonTitle: String
    private lateinit var deviceProxy: DeviceProxy
    private lateinit var playerSdkManager: PlayerSdkManager
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var metricsRecorder: MetricsRecorder

    private lateinit var gestureDetector: GestureDetector
    private lateinit var videoUIManager: VideoPlayerUIManager

    private lateinit var playbackTokenManager: PlaybackTokenManager

    private var player: Player? = null
    /**
     * Written only by the playback state listener, so it changes after the player reports a state,
     * not when play or pause is called. Play, pause, keep-screen-on and focus handling all read
     * it.
     */
    private var isVideoPlaying = false
    /**
     * True between a Ready and a Waiting content state. Taps and focus-loss handling only show
     * controls while it is true.
     */
    private var isContentLoaded = false

    private var audioAndSubtitlesManager: VideoPlayerAudioAndSubtitlesManager? = null

    private lateinit var audioManager: AudioManager
    /**
     * This one listener instance is passed to both the pre-O and the O+ focus calls, so abandoning
     * focus matches the request on either path.
     */
    private val playbackAudioFocusListener = OnAudioFocusChangeListener {
        onAudioFocusChange(it)
    }
    private val playbackAttributes = AudioAttributes.Builder()
            .setUsage(USAGE_MEDIA)
            .setContentType(CONTENT_TYPE_MOVIE)
            .build()
    /**
     * Built only on O and later; it stays null below O. The focus helpers repeat the same version
     * check before using it with !!.
     */
    private var playbackAudioFocusRequest: AudioFocusRequest? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setOnAudioFocusChangeListener(playbackAudioFocusListener)
                .build()
    } else {
        null
    }
    /**
     * This flag and volumeBeforeDucking change together: the saved level means something only
     * while the flag is true.
     */
    private var isVolumeDucked = false
    private var volumeBeforeDucking = 0

    /**
     * One thread, so each player setup coroutine runs after any earlier one and never alongside
     * it. onDestroy closes it.
     */
    private val playbackDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val coroutineScope = CoroutineScope(playbackDispatcher)

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Posting through it moves SDK callback work onto the UI thread.
     */
    private val handler = Handler()
    private val featureName = "RothkoVideoPlayer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sensor landscape lets the device turn between both landscape directions but never to
        // portrait.
        requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        val featuresParams = intent.getBundleExtra("featureParams")
        asin = featuresParams?.getString(ASIN_KEY)
        val videoTitle = featuresParams?.getString(TITLE_KEY)

        // The layout must be set before createVideoUIManager, which looks up views and throws if
        // any is missing.
        setContentView(R.layout.video_player_activity)

        // Created before the system UI listener below, which calls into it.
        videoUIManager = createVideoUIManager(videoTitle)

        gestureDetector = GestureDetector(this, getGestureDetectorListener())
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // Controls follow the fullscreen (status bar) flag of the system UI
            val isStatusBarVisible = it and SYSTEM_UI_FLAG_FULLSCREEN == 0
            videoUIManager.showUserControls(isStatusBarVisible, shouldScheduleHideTask = true)
        }

        val freeTimeApplication = application as FreeTimeApplication

        playbackTokenManager = freeTimeApplication.playbackTokenManager
        playerSdkManager = freeTimeApplication.playerSdkManager
        metricsRecorder = freeTimeApplication.metricsRecorder
        networkMonitor = freeTimeApplication.networkMonitor
        deviceProxy = freeTimeApplication.deviceProxy

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioAndSubtitlesManager = VideoPlayerAudioAndSubtitlesManager(this, metricsRecorder)
    }

    override fun onStart() {
        super.onStart()
        // Setup runs asynchronously, so the network check below runs at once and does not wait for
        // it.
        getPlayerAndLaunchPlayback()
        handleNoNetworkError()
    }

    override fun onStop() {
        super.onStop()
        // The position is saved before the player is destroyed, because it is read from the live
        // player.
        updateVideoStopPosition()
        restoreVolumeToPreDuckedState()
        abandonAudioFocusRequest()
        player?.destroy()
    }

    override fun onResume() {
        val lastActivity = ActivityTracker.getLastFeatureName()
        // If the tracker's last feature name is "OfflineRetry", the network throttle is reset and
        // the activity closes instead of resuming. In every other case the screen is kept on only
        // if playback was running.
        if ("OfflineRetry" == lastActivity) {
            networkMonitor.resetThrottle()
            super.onResume()
            finish()
        } else {
            super.onResume()
            if (isVideoPlaying) {
                window.addFlags(FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume and playVideo, which add the flag back while playing.
        window.clearFlags(FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any player left from the last onStart is destroyed here as well as in onStop.
        player?.destroy()
        videoUIManager.release()
        playerSdkManager.cancelAuthRefresh()
        // Stops any playback setup still pending on the background thread, then the thread.
        coroutineScope.cancel()
        playbackDispatcher.close()
    }

    /**
     * Sends nothing unless asin is set and the player reports a content-millis position above
     * zero. Integer division drops the fraction: 125400 ms is sent as 125 seconds. The stream
     * update uses the stop event and an empty callback, so its result is ignored.
     */
    fun updateVideoStopPosition() {
        asin?.let { asin ->
            val timeUnit = player?.getCurrentTime()?.unit
            player?.getCurrentTime()?.currentPosition?.let {
                if (timeUnit == CONTENT_MILLIS && it > 0L) {
                    val currentSeconds = it / MILLIS_TO_SEC
                    UpdateStreamService.updateStream(asin, currentSeconds, stop, deviceProxy, {})
                }
            }
        }
    }

    /**
     * Forces the user controls to show when the window loses focus during playback,
     * and shows them without forcing when it gains focus while the video is not playing.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            if (!isVideoPlaying) { videoUIManager.showUserControls(true, shouldScheduleHideTask = true) }
        } else if (isVideoPlaying && isContentLoaded) { videoUIManager.showUserControls(true) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private fun getPlayerAndLaunchPlayback() {
        coroutineScope.launch {
            // Any earlier player is destroyed before a new one is built, so at most one player is
            // kept in the field.
            player?.destroy()
            val playerSdk = playerSdkManager.getPlayerSdk()
            player = getPlayerFromSdk(videoUIManager.contentView, playerSdk)

            // Copied to a local val so the null check still holds if the field changes.
            val currentPlayer = player
            if (currentPlayer != null) {
                launchPlayback(currentPlayer)
            } else {
                Logger.error(TAG, "Failed to get player from PlayerSdkManager")
                // A null SDK or a null player feature both lead here and show the error dialog.
                failedTask()
            }
        }
    }

    private fun getPlayerFromSdk(contentView: RelativeLayout, playerSdk: PlayerSdk?): Player? {
        // The UI manager's content view is the overlay for the player. Feature configs decide
        // preview preloading and preferred streams.
        val playerConfig = PlayerConfigData(context = this, overlayView = contentView, features = getFeatureConfigs())
        return playerSdk?.getPlayerFeature(playerConfig)
    }

    private fun launchPlayback(player: Player) {
        asin?.let { asin ->
            val localTokenToUse: String? = playbackTokenManager.refreshPlaybackTokenIfNeeded()

            if (playbackTokenManager.isTokenStale()) {
                Logger.error(TAG, "Failed to get valid playback token")
                metricsRecorder.recordEvent(PLAYBACK_WITH_INVALID_TOKEN, EventChannel.OPERATIONAL)
                failedTask()
            } else {
                localTokenToUse?.let {
                    handlePlayerLaunchWithValidToken(player, asin, it)
                }
            }
        }
    }

    private fun handlePlayerLaunchWithValidToken(player: Player, asin: String, localTokenToUse: String) {
        // Skipped if the activity is already finishing, for example when onResume closed it after
        // an offline retry.
        if (!isFinishing) {
            PlaybackResourceService.getPlaybackResources(asin, deviceProxy) { response ->
                // Convert seconds to milliseconds.
                val startMilliseconds = (response?.videoProgressInSeconds ?: 0) * MILLIS_TO_SEC
                seasonTitle = response?.catalogMetaData?.seasonTitle ?: ""
                val playbackUserTokenData = ContentConfigData(localTokenToUse, asin, startMilliseconds)

                // All listeners are registered before start so the events start raises reach them.
                player.apply {
                    on(PlaybackStateChange::class.java, getPlaybackStateListener())
                    on(ContentStateChange::class.java, getContentStateListener())
                    on(TimelineChange::class.java, getTimelineListener())
                    on(TimeDataChange::class.java, getTimeDataListener())
                    on(TimelineEnded::class.java, getTimelineEndedListener())
                    on(ContentError::class.java, getContentErrorListener())
                    on(PlayerError::class.java, getPlayerErrorListener())
                    getVideoPreviewAssetFeature().on(VideoPreviewChange::class.java, getVideoPreviewListener())
                    start(playbackUserTokenData)
                }
            }
        }
    }

    private fun getPlaybackStateListener(): EventListener<PlaybackStateChange> {
        return object: EventListener<PlaybackStateChange> {
            override fun on(event: PlaybackStateChange) {
                // Any state other than Playing, including buffering or paused, counts as not
                // playing.
                isVideoPlaying = (event.playbackState == PlaybackState.Playing)
            }
        }
    }

    private fun getContentStateListener(): EventListener<ContentStateChange> {
        return object : EventListener<ContentStateChange> {
            override fun on(event: ContentStateChange) {
                when (event.contentState) {
                    // Runs off the main thread, so the flag is set here but UI work and the focus
                    // request are posted to the handler. Reaching Ready also tries to play at
                    // once.
                    ContentState.Ready -> {
                        isContentLoaded = true
                        handler.post(object: Runnable {
                            override fun run() {
                                playVideoIfHasAudioFocus()
                                videoUIManager.setSeasonTitle(seasonTitle)
                                videoUIManager.updateLoadingView(false)
                                videoUIManager.showUserControls(true, true)
                            }
                        })
                        KeyPerformanceEventTracker.recordPerformance("rothko_video_player_loaded")
                    }
                    // Content states other than Ready and Waiting change nothing.
                    ContentState.Waiting -> {
                        isContentLoaded = false
                        handler.post(object: Runnable {
                            override fun run() {
                                videoUIManager.updateLoadingView(true)
                            }
                        })
                    }
                }
            }
        }
    }

    private fun getTimelineListener(): EventListener<TimelineChange> {
        return object: EventListener<TimelineChange> {
            override fun on(event: TimelineChange) {
                handler.post(object : Runnable {
                    override fun run() {
                        videoUIManager.updateOverlayViewOnTimelineChange(event.timeline)
                    }
                })
            }
        }
    }

    private fun getTimeDataListener(): EventListener<TimeDataChange> {
        return object : EventListener<TimeDataChange> {
            override fun on(event: TimeDataChange) {
                handler.post(object: Runnable {
                    override fun run() {
                        videoUIManager.updateOverlayViewOnTimeDataChange(event.timeData)
                    }
                })
            }
        }
    }

    private fun getTimelineEndedListener(): EventListener<TimelineEnded> {
        return object: EventListener<TimelineEnded> {
            override fun on(event: TimelineEnded) {
                // End of the timeline closes the player through a posted finish. No stop position
                // is sent on this path.
                finishTask()
            }
        }
    }

    private fun getContentErrorListener(): EventListener<ContentError> {
        return object : EventListener<ContentError> {
            override fun on(event: ContentError) {
                Logger.error(TAG, "Failed with error code ${event.playbackError.errorCode}: ${event.playbackError.errorDomain}")

                // The error code is appended to the event name, so each code is counted as its own
                // metric.
                metricsRecorder.recordEvent("RothkoVideoPlayerVCError_${event.playbackError.errorCode}", EventChannel.OPERATIONAL)
                // The error domain picks the dialog text: Network shows the offline dialog and any
                // other domain shows the general one.
                failedTask(event.playbackError.errorDomain)
            }
        }
    }

    private fun getPlayerErrorListener(): EventListener<PlayerError> {
        return object : EventListener<PlayerError> {
            override fun on(event: PlayerError) {
                Logger.error(TAG, "Failed with error code ${event.playbackError.errorCode}: ${event.playbackError.errorDomain}")

                metricsRecorder.recordEvent("RothkoVideoPlayerVCError_${event.playbackError.errorCode}", EventChannel.OPERATIONAL)
                failedTask(event.playbackError.errorDomain)
            }
        }
    }

    /**
     * Unlike the other listeners, this one calls the UI manager directly without posting to the
     * handler.
     */
    private fun getVideoPreviewListener(): VideoPreviewAssetEventListener<VideoPreviewChange> {
        return object : VideoPreviewAssetEventListener<VideoPreviewChange> {
            override fun on(event: VideoPreviewChange) {
                videoUIManager.updateVideoPreviewView(event.videoPreviewAsset)
            }
        }
    }

    private fun getFeatureConfigs(): FeatureConfigs {
        return object : FeatureConfigs {

            override fun getVideoPreviewAsset(): VideoPreviewAssetFeatureConfig {
                return object : VideoPreviewAssetFeatureConfig {
                    /**
                     * Preview thumbnails are preloaded so scrubbing can show them without a
                     * separate fetch.
                     */
                    override fun getPreloadAssets(): Boolean {
                        return true
                    }
                }
            }

            override fun getStream(): StreamFeatureConfig {
                return object : StreamFeatureConfig {
                    /**
                     * A custom getter, so the user's current menu choice is read each time the SDK
                     * asks. With no choice, or no manager, the list is empty.
                     */
                    override val preferredAudioStreams: List<AudioStreamMatcher> get() {
                        return listOfNotNull(audioAndSubtitlesManager?.userSelectedAudioStreamMatcher)
                    }

                    override val preferredTimedTextStreams: List<TimedTextStreamMatcher> get() {
                        return listOfNotNull(audioAndSubtitlesManager?.userSelectedTimedTextStreamMatcher)
                    }
                }
            }
        }
    }

    private fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // A transient loss, with or without duck permission, lowers the volume and playback
            // goes on. A permanent loss pauses and gives up focus. Regaining focus restores the
            // volume and resumes.
            AUDIOFOCUS_LOSS_TRANSIENT,
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> duckVolume()
            AUDIOFOCUS_LOSS -> pauseVideoAndAbandonAudioFocus()
            AUDIOFOCUS_GAIN -> {
                restoreVolumeToPreDuckedState()
                playVideo()
            }
        }
    }

    private fun getGestureDetectorListener(): GestureDetector.OnGestureListener {
        return object: GestureDetector.OnGestureListener {
            override fun onDown(event: MotionEvent): Boolean {
                // Returning true for the down event is what keeps the gesture detector receiving
                // the rest of the gesture, so single taps are detected.
                return true
            }

            override fun onShowPress(event: MotionEvent) {}

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                // Show user controls only if content have been loaded and the loading spinner is hidden
                if (isContentLoaded) { videoUIManager.toggleUserControlVisibility() }
                return true
            }

            override fun onFling(downEvent: MotionEvent?, moveEvent: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Flings and scrolls are not handled and are left for default handling.
                return false
            }

            override fun onScroll(downEvent: MotionEvent?, moveEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {}
        }
    }

    private fun getVideoPlayerUIListener(): VideoPlayerUIListener {
        return object: VideoPlayerUIListener {
            override fun backButtonPressed() {
                // Saves the position before finish, since finish alone would reach onStop only
                // later.
                updateVideoStopPosition()
                finish()
            }

            override fun subtitleButtonPressed() {
                showAudioAndSubtitlesMenu()
            }

            override fun playPauseButtonPressed() {
                // Pausing leaves the controls showing with no auto-hide. Playing schedules the
                // hide task.
                if (isVideoPlaying) {
                    pauseVideoAndAbandonAudioFocus()
                    videoUIManager.showUserControls(true)
                } else {
                    playVideoIfHasAudioFocus()
                    videoUIManager.showUserControls(true, shouldScheduleHideTask = true)
                }
            }

            override fun seekToPositionInMS(position: Long, seekType: VideoSeekType) {
                // Seeking always resumes playback if focus is granted, even when the video was
                // paused before.
                player?.seek(position)
                playVideoIfHasAudioFocus()

                // The seek type's value is appended to the event name, so each kind of seek has
                // its own counter.
                metricsRecorder.recordEvent("RothkoSeekSliderUsage.${seekType.value}", EventChannel.OPERATIONAL)
            }

            override fun requestVideoPreviewAssets(position: Long) {
                player?.getVideoPreviewAssetFeature()?.requestVideoPreviewAsset(position)
            }

            override fun getPlayerCurrentTimePosition(): Long {
                // Both getters return 0 when there is no player or no time data, so the UI stays
                // safe to draw before loading.
                return player?.getCurrentTime()?.currentPosition ?: 0L
            }

            override fun getPlayerEndTime(): Long {
                return player?.getCurrentTime()?.playableRange?.end ?: 0L
            }
        }
    }

    private fun playVideoIfHasAudioFocus() {
        // Only a granted result starts playback. A failed result, or any other result code, just
        // logs and leaves the video as it is.
        when (getAudioFocusRequest()) {
            AUDIOFOCUS_REQUEST_GRANTED -> {
                Logger.info(TAG, "Successfully gained audio focus")
                playVideo()
            }
            AUDIOFOCUS_REQUEST_FAILED -> {
                Logger.error(TAG, "Failed to obtain audio focus")
            }
            else -> {
                Logger.error(TAG,"Failed to obtain audio focus due to unhandled audio focus result")
            }
        }
    }

    private fun getAudioFocusRequest(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request object is non-null here because its initializer used the same version
            // check.
            audioManager.requestAudioFocus(playbackAudioFocusRequest!!)
        }
        else {
            // Before O, focus is requested for the music stream with the shared listener.
            audioManager.requestAudioFocus(playbackAudioFocusListener, STREAM_MUSIC, AUDIOFOCUS_GAIN)
        }
    }

    private fun abandonAudioFocusRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(playbackAudioFocusRequest!!)
        } else {
            audioManager.abandonAudioFocus(playbackAudioFocusListener)
        }
    }

    private fun duckVolume() {
        // The guard saves the level only on the first duck, so a second transient loss cannot save
        // an already lowered volume. For example, 15 becomes (15 * 0.20).toInt() = 3, and 4
        // becomes 0.
        if (!isVolumeDucked){
            volumeBeforeDucking = audioManager.getStreamVolume(STREAM_MUSIC)
            val duckedVolume = (volumeBeforeDucking * VOLUME_DUCKING_PERCENTAGE).toInt()
            // Flags of 0 change the volume without showing the system volume UI.
            audioManager.setStreamVolume(STREAM_MUSIC, duckedVolume, 0)
            isVolumeDucked = true
            Logger.info(TAG, "Volume ducked from $volumeBeforeDucking to $duckedVolume")
        }
    }

    private fun restoreVolumeToPreDuckedState() {
        // Does nothing if not ducked, so onStop and focus gain can both call it safely. Clearing
        // the saved level marks the pair as idle again.
        if (isVolumeDucked){
            Logger.info(TAG, "Restoring volume back to $volumeBeforeDucking")
            audioManager.setStreamVolume(STREAM_MUSIC, volumeBeforeDucking, 0)
            volumeBeforeDucking = 0
            isVolumeDucked=false
        }
    }

    private fun pauseVideoAndAbandonAudioFocus() {
        // Only acts while playing, so a paused video does not give up focus a second time.
        if (isVideoPlaying) {
            player?.pause()
            videoUIManager.videoPaused()
            // Giving up focus here means no focus callback can resume playback until play asks for
            // focus again.
            abandonAudioFocusRequest()
            window.clearFlags(FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun playVideo() {
        // Guarded by the event-driven flag, so two quick play calls before the first Playing event
        // both call play.
        if (!isVideoPlaying) {
            player?.play()
            videoUIManager.videoPlayed()
            window.addFlags(FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun showAudioAndSubtitlesMenu() {
        audioAndSubtitlesManager?.openMenuDialog(player)
    }

    private fun createVideoUIManager(videoTitle: String?): VideoPlayerUIManager {
        // Each lookup uses !!, so a layout missing any of these ids throws here during onCreate.
        val playbackOverviewContainer = findViewById<RelativeLayout>(R.id.playback_overview_container)!!
        val userControlContainer = findViewById<ViewGroup>(R.id.user_control_container)!!
        val videoControlBackButton = findViewById<ImageView>(R.id.video_control_back_button)!!
        val videoLoadingBackButton = findViewById<ImageView>(R.id.video_loading_back_button)!!
        val playPauseButton = findViewById<ImageView>(R.id.play_pause_button)!!
        val timelineView = findViewById<SeekBar>(R.id.timeline_view)!!
        val contentTime = findViewById<TextView>(R.id.content_time)!!
        val titlesGroup = findViewById<RelativeLayout>(R.id.titles_group)!!
        val videoTitleTextView = findViewById<TextView>(R.id.video_title)!!
        val seasonTitleTextView = findViewById<TextView>(R.id.season_title)!!
        val subtitleButton = findViewById<ImageView>(R.id.subtitle_button)!!
        val loadingView = findViewById<ViewGroup>(R.id.video_loading_view)!!
        val replayTenSecsButton = findViewById<ImageView>(R.id.replay_ten_secs_button)!!
        val forwardTenSecsButton = findViewById<ImageView>(R.id.forward_ten_secs_button)!!

        return VideoPlayerUIManager(this, videoTitle, playbackOverviewContainer, userControlContainer, videoControlBackButton,
                videoLoadingBackButton, playPauseButton, timelineView, contentTime, titlesGroup, videoTitleTextView,
                seasonTitleTextView, subtitleButton, loadingView, replayTenSecsButton, forwardTenSecsButton).also {
            // The listener is attached after construction, so the UI manager has none during its
            // constructor.
            it.listener = getVideoPlayerUIListener()
        }
    }

    private fun finishTask() {
        // finish is posted so callers on SDK or background threads close the activity on the main
        // thread.
        handler.post(object: Runnable { override fun run() { finish() } })
    }

    private fun failedTask(errorDomain: ErrorDomain? = null) {
        // The position is saved at once on the calling thread, before the dialog is posted.
        updateVideoStopPosition()
        handler.post(object: Runnable {
            override fun run() {
                // Checked when the post runs, so an error that comes while the activity is closing
                // shows no dialog.
                if (!isFinishing) {
                    videoUIManager.updateLoadingView(false)
                    videoUIManager.showUserControls(true, shouldScheduleHideTask = true)

                    // Pressing OK or cancelling the dialog both finish the activity, so every
                    // error ends playback.
                    val onClickListener = DialogInterface.OnClickListener { _, _ -> finishTask() }
                    val onCancelListener = DialogInterface.OnCancelListener { finishTask() }

                    AlertDialog.Builder(this@VideoPlayerActivity).also {
                        // Use error specific message if available
                        val title: Int = R.string.video_error_dialog_title
                        val message: Int = R.string.video_error_dialog_message

                        when (errorDomain) {
                            ErrorDomain.Network -> {
                                it.setTitle(R.string.offline_dialog_title)
                                it.setMessage(R.string.offline_dialog_message)
                            }
                            else -> {
                                it.setTitle(title)
                                it.setMessage(message)
                            }
                        }

                        it.setPositiveButton(R.string.ok, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .show()
                    }
                }
            }
        })
    }

    override fun getFeatureName(): String {
        return featureName
    }

    private fun handleNoNetworkError() {
        // Only reports the missing network to the monitor and to metrics. Playback setup started
        // in onStart still goes ahead.
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
            metricsRecorder.recordEvent(VIDEO_PLAY_ERROR_NO_NETWORK, EventChannel.OPERATIONAL)
        }
    }

    companion object {
        const val TAG = "VideoPlayerActivity"
        const val ASIN_KEY = "asin"
        const val TITLE_KEY = "videoTitle"
        const val PLAYBACK_WITH_INVALID_TOKEN = "playbackWithInvalidToken"
        const val VIDEO_PLAY_ERROR_NO_NETWORK = "RothkoVideoPlayErrorNoNetwork"
        /**
         * Used both ways: it divides milliseconds into seconds for stop updates and multiplies
         * seconds into milliseconds for the start position.
         */
        const val MILLIS_TO_SEC = 1000
        /**
         * The ducked volume is this fraction of the saved volume, truncated to an integer step.
         */
        const val VOLUME_DUCKING_PERCENTAGE = 0.20f
    }
}
