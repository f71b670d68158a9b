/*
 * Drives the on-screen controls of a video player. It wires the buttons and seek bar to a
 * VideoPlayerUIListener, turns timeline and position updates into seek bar progress and a time
 * label, and places preview images above the thumb while the seek bar is being dragged. Controls
 * shown with an auto-hide request are hidden three seconds later by a task on a one-thread
 * scheduled executor, and most button and seek bar interactions cancel that pending hide. Position
 * updates are scaled by the duration that updateOverlayViewOnTimelineChange stores, and release
 * shuts the executor down.
 */
package com.amazon.tahoe.react.rothko

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.amazon.tahoe.react.R
import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAsset
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VideoPlayerUIManager(
        private val activity: Activity,
        videoTitleString: String?,
        val contentView: RelativeLayout,
        private val userControlsView: ViewGroup,
        videoControlBackButton: ImageView,
        videoLoadingBackButton: ImageView,
        private val playPauseButton: ImageView,
        private val seekBarView: SeekBar,
        private val contentTimeView: TextView,
        private val titlesGroupLayout: RelativeLayout,
        private val videoTitleView: TextView,
        private val seasonTitleView: TextView,
        subtitleButtonView: ImageView,
        private val loadingView: ViewGroup,
        replay10SecView: ImageView,
        forward10SecView: ImageView) {
    /**
     * One background thread runs the delayed hide tasks, so each task has to post its view change
     * back to the UI thread.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * Holds at most one pending hide: scheduling a new one cancels the old one, and cancelHideTask
     * clears it.
     */
    private var currentHideUITask: ScheduledFuture<*>? = null

    /**
     * Sum of the feature items' durations in milliseconds, used to convert between seek bar steps
     * and playback positions.
     */
    private var contentDuration: Long = 0
    /**
     * Mirrors the visibility last set by showUserControls; toggleUserControlVisibility and the
     * hide scheduler read it.
     */
    private var isShowingUserControls: Boolean = false

    private val videoPreviewView: ImageView
    /**
     * May be null; every use goes through a safe call, so user actions are dropped when no
     * listener is set.
     */
    internal var listener: VideoPlayerUIListener? = null

    init {
        videoTitleView.text = videoTitleString ?: ""
        seekBarView.progress = 0
        seekBarView.max = DEFAULT_SEEKBAR_MAX_STEPS
        // The max stays at 100 steps until a timeline update supplies a duration.
        seekBarView.setOnSeekBarChangeListener(getPlaybackSeekBarListener())

        videoLoadingBackButton.setOnClickListener({ backButtonPressed() })

        videoControlBackButton.setOnClickListener({ backButtonPressed() })

        subtitleButtonView.setOnClickListener({ subtitleButtonPressed() })

        playPauseButton.setOnClickListener({ playPauseButtonPressed() })

        replay10SecView.setOnClickListener({ replayTenSecsButtonPressed() })

        forward10SecView.setOnClickListener({ forwardTenSecsButtonPressed() })

        // Add the VideoPreviewView which is by default not visible.
        videoPreviewView = ImageView(activity)
        // The width comes from a dimension resource and the height wraps, so with adjustViewBounds
        // the height follows the image's aspect ratio.
        videoPreviewView.layoutParams = ViewGroup.LayoutParams(
                activity.resources.getDimension(R.dimen.video_preview_width).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        videoPreviewView.visibility = View.INVISIBLE
        videoPreviewView.adjustViewBounds = true
        videoPreviewView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Added last to contentView, so it draws over the other children; updateVideoPreviewView
        // positions it by absolute x and y.
        contentView.addView(videoPreviewView)
    }

    fun setSeasonTitle(seasonTitle: String?) {
        // A null or empty title leaves the view untouched, so any earlier title and its visibility
        // remain.
        if (seasonTitle != null && seasonTitle.isNotEmpty()) {
            seasonTitleView.text = seasonTitle
            seasonTitleView.visibility = View.VISIBLE
            seasonTitleView.invalidate()
        }
    }

    fun updateOverlayViewOnTimelineChange(timeline: Timeline) {
        // One step per 500 ms: a 90,000 ms feature gives 180 steps. A duration under 500 ms gives
        // 0 steps, which falls back to 100.
        contentDuration = getFeatureDurationMillis(timeline)
        // Set max seekbar steps based on duration. One step per 1/2 second or DEFAULT_STEPS steps.
        seekBarView.max = ((contentDuration / DEFAULT_SEEKBAR_STEPS_PER_MS).toInt()).
                takeIf({ it > 0}) ?: DEFAULT_SEEKBAR_MAX_STEPS
    }

    fun updateOverlayViewOnTimeDataChange(timeData: TimeData) {
        val currentTime = timeData.currentPosition
        // Position 45,000 ms of 90,000 ms with a max of 180 gives progress 0.5 × 180 = 90.
        seekBarView.progress = (currentTime.toDouble() / contentDuration * seekBarView.max).toInt()

        // The label shows elapsed time first, then remaining time.
        updateContentTimeView(contentDuration - currentTime, currentTime)
    }

    fun updateLoadingView(isLoading: Boolean) {
        loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun showUserControls(shouldShow: Boolean, shouldScheduleHideTask: Boolean = false) {
        // INVISIBLE keeps the controls' layout space, so the surrounding views do not shift when
        // they hide.
        userControlsView.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE

        isShowingUserControls = shouldShow
        // Each hide also reapplies the immersive fullscreen flags.
        if (!shouldShow) {
            hideSystemUI()
        }

        // Showing with the flag restarts the three-second timer, and showing without it cancels
        // any pending hide so the controls stay up.
        if (shouldShow && shouldScheduleHideTask) {
            scheduleDelayedTaskToHideUI()
        } else if (shouldShow) {
            cancelHideTask()
        }
    }

    /**
     * A pending hide is cancelled so the controls stay visible while the video is paused.
     */
    fun videoPaused() {
        playPauseButton.setImageResource(R.drawable.media_play)
        cancelHideTask()
    }

    fun videoPlayed() {
        playPauseButton.setImageResource(R.drawable.media_pause)
    }

    /**
     * Hiding does not cancel a pending task, and showing from here always schedules an auto-hide.
     */
    fun toggleUserControlVisibility() {
        if (isShowingUserControls) {
            showUserControls(false)
        } else {
            showUserControls(true, true)
        }
    }

    private fun getPlaybackSeekBarListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Maps steps back to milliseconds in Long arithmetic: progress 90 of 180 over
                    // 90,000 ms gives 45,000 ms. Only user drags request previews.
                    val progressDuration = seekBar.progress * contentDuration / seekBar.max
                    listener?.requestVideoPreviewAssets(progressDuration)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stops the auto-hide while the finger is on the seek bar.
                cancelHideTask()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The actual seek is sent only on release. After it, the preview and the controls
                // are hidden and the immersive flags are set again.
                val seekPosition = seekBar.progress * contentDuration / seekBar.max
                listener?.seekToPositionInMS(seekPosition, VideoSeekType.SEEK_BAR)
                videoPreviewView.visibility = View.GONE

                showUserControls(false)
                hideSystemUI()
            }
        }
    }

    private fun backButtonPressed() {
        listener?.backButtonPressed()
    }

    private fun subtitleButtonPressed() {
        cancelHideTask()
        listener?.subtitleButtonPressed()
    }

    private fun playPauseButtonPressed() {
        cancelHideTask()
        listener?.playPauseButtonPressed()
    }

    private fun replayTenSecsButtonPressed() {
        cancelHideTask()
        // With no listener the position is 0. The result is clamped at 0, so 25,000 ms becomes
        // 15,000 ms and 7,000 ms becomes 0.
        var currentPosition = listener?.getPlayerCurrentTimePosition() ?: 0L
        if (currentPosition >= TEN_SECONDS_IN_MILLIS) {
            currentPosition -= TEN_SECONDS_IN_MILLIS
        } else {
            currentPosition = 0
        }

        listener?.seekToPositionInMS(currentPosition, VideoSeekType.BACKWARD_TEN_SEC_BUTTON)
    }

    private fun forwardTenSecsButtonPressed() {
        cancelHideTask()
        val currentPosition = listener?.getPlayerCurrentTimePosition() ?: 0L
        val endPosition = listener?.getPlayerEndTime() ?: 0L
        // Clamped to the player's end time: 85,000 ms with an end of 90,000 ms seeks to 90,000 ms.
        var newPosition = currentPosition + TEN_SECONDS_IN_MILLIS
        if (newPosition > endPosition) {
            newPosition = endPosition
        }
        listener?.seekToPositionInMS(newPosition, VideoSeekType.FORWARD_TEN_SEC_BUTTON)
    }

    fun updateVideoPreviewView(videoPreviewAsset: VideoPreviewAsset) {
        // Assets that arrive after the finger has lifted are ignored, so the preview cannot
        // reappear after a seek.
        if (!seekBarView.isPressed) {
            return
        }
        // Update the video Preview with the new image.
        videoPreviewView.setImageDrawable(videoPreviewAsset.image)

        // Position the videoPreview view at the point where the thumb currently is.
        if (videoPreviewView.width == 0 || videoPreviewView.height == 0) {
            // Until the view has been measured, the image is set but the view is neither
            // positioned nor shown; a later asset places it.
            return
        }
        val thumb = seekBarView.thumb
        // X position of the videoPreviewView is X position of the tracking point + padding - half the width of the videoPreviewView.
        // rationale is for the trackingPoint to be at the center of the videoPreviewView.
        val trackingPointX = thumb.bounds.exactCenterX() + activity.resources.getDimension(R.dimen.video_user_control_padding)
        // Y position of the videoPreviewView is Y position of the seekView - height of the thumb - height of the videoPreviewView.
        // Rational is for the videoPreviewView to be sitting on the thumbView.
        val trackingPointY = seekBarView.y

        // Check if the videoPreviewView's width collides with the beginning or end of the seek bar.
        // If overlapping, bound the X locations of the videoPreview to the bounds of the seek bar.
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        var adjustedXLocationofPreviewView: Float

        // Integer half-widths are used. The left test is true whenever trackingPointX is less than
        // the full preview width. With a preview width of 200, a seek bar width of 1000 and seek
        // bar x = 40: at 80 the preview snaps to 40, at 950 it snaps to 1000 − 200 + 40 = 840, and
        // at 500 it sits at 400.
        if (trackingPointX - videoPreviewView.width / 2 < videoPreviewView.width / 2) {
            adjustedXLocationofPreviewView = seekBarView.x
        } else if (trackingPointX + videoPreviewView.width / 2 > seekBarView.width) {
            adjustedXLocationofPreviewView = seekBarView.width.toFloat() - videoPreviewView.width + seekBarView.x
        } else {
            adjustedXLocationofPreviewView = trackingPointX - videoPreviewView.width / 2
        }
        videoPreviewView.x = adjustedXLocationofPreviewView
        // Places the preview's bottom edge one thumb height above the seek bar's top.
        videoPreviewView.y = trackingPointY - thumb.bounds.height() - videoPreviewView.height

        videoPreviewView.visibility = View.VISIBLE
    }

    private fun updateContentTimeView(remainingTimeInMills: Long, currentPositionInMills: Long) {
        val currentTime = getFormattedTime(currentPositionInMills)
        val remainingTime = getFormattedTime(remainingTimeInMills)
        // Gives text such as "01:05 / 1:02:03".
        contentTimeView.text = "$currentTime / $remainingTime"
        contentTimeView.invalidate()
    }

    private fun getFormattedTime(timeInMilli: Long): String {
        var timeInMilli = timeInMilli
        // 3,723,000 ms gives 1 hour, then 123,000 ms gives 2 minutes, then 3,000 ms gives 3
        // seconds, so "1:02:03". Under an hour the hour is dropped ("MM:SS"), and leftover
        // milliseconds are truncated.
        val hour = timeInMilli / (MILLIS_TO_SEC * SECS_TO_MIN * MINS_TO_HOUR)

        timeInMilli %= (MILLIS_TO_SEC * SECS_TO_MIN * MINS_TO_HOUR).toLong()

        val min = timeInMilli / (MILLIS_TO_SEC * SECS_TO_MIN)

        timeInMilli %= (MILLIS_TO_SEC * SECS_TO_MIN).toLong()

        val second = timeInMilli / MILLIS_TO_SEC

        val formattedTime: String
        if (hour == 0L) {
            formattedTime = String.format("%02d:%02d", min, second)
        } else {
            formattedTime = String.format("%d:%02d:%02d", hour, min, second)
        }
        return formattedTime
    }

    // Calculate the duration for the underlying feature requested without overlay and commercial durations.
    private fun getFeatureDurationMillis(timeline: Timeline): Long {
        var featureDurationMillis: Long = 0

        // Only FEATURE items with both times count. Features at 0–60,000 and 90,000–150,000 with
        // another item between them total 120,000 ms.
        for (stream in timeline.items) {
            val itemStartTime = stream.startTime
            val itemEndTime = stream.endTime
            if (stream.contentInfo.contentType == ContentType.FEATURE
                    && itemStartTime != null
                    && itemEndTime != null) {
                featureDurationMillis += itemEndTime - itemStartTime
            }
        }
        return featureDurationMillis
    }

    private fun scheduleDelayedTaskToHideUI() {
        // After release the executor takes no tasks, so the controls are then left as they are.
        if (isShowingUserControls && !executor.isShutdown) {
            // Cancelling first means only the most recent request can fire.
            if (currentHideUITask != null) {
                currentHideUITask!!.cancel(true)
            }

            currentHideUITask = executor.schedule(Runnable {
                // View changes must run on the UI thread, so the executor thread posts the hide
                // there.
                activity.runOnUiThread({ showUserControls(false) })
            }, CONTROLLER_DISMISS_TIMEOUT_SEC, TimeUnit.SECONDS)
        }
    }

    /**
     * Hides the status and navigation bars; with IMMERSIVE, a swipe brings them back.
     */
    private fun hideSystemUI() {
        // Make video fullscreen and immersive.
        contentView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Stops the hide thread and drops a pending hide; the screen calls it when it is destroyed.
     */
    fun release() {
        // shutdownNow interrupts a running task and drops queued ones; the isShutdown check then
        // stops any new scheduling.
        executor.shutdownNow()
    }

    private fun cancelHideTask() {
        // Cancelling an already finished future has no effect, and clearing the field lets later
        // calls skip it.
        if (currentHideUITask != null) {
            currentHideUITask!!.cancel(true)
            currentHideUITask = null
        }
    }

    companion object {
        /**
         * Int milliseconds, widened to Long in the seek arithmetic.
         */
        const val TEN_SECONDS_IN_MILLIS = 10000
        /**
         * Delay in seconds before shown controls are auto-hidden.
         */
        const val CONTROLLER_DISMISS_TIMEOUT_SEC: Long = 3 // Constants for time conversions.
        const val MILLIS_TO_SEC = 1000
        const val SECS_TO_MIN = 60
        const val MINS_TO_HOUR = 60

        // One step per 1/2 second or DEFAULT_STEPS steps.
        const val DEFAULT_SEEKBAR_STEPS_PER_MS = 500
        /**
         * Fallback step count, used at start and whenever the duration yields no steps.
         */
        const val DEFAULT_SEEKBAR_MAX_STEPS = 100
    }
}
