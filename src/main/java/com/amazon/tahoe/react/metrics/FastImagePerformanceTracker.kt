package com.amazon.tahoe.react.metrics

import android.view.View

import com.amazon.tahoe.react.log.Logger

import java.util.HashSet

/**
 * A Tracker used to determine how long it takes to load all fast images for a screen in a focus
 * item.
 *
 * @property TAG The log tag for this logging instance.
 * @property activeItem The item for which data is being measured.
 * @property activeFeatureName Name of the feature on which metrics are collected.
 * @property imagesLoadedCount The number of images that have loaded so far.
 * @property totalDuration Running total duration of the completed loading blocks.
 * @property startLoadingBlockTime The millisecond timer when loading a set of images began.
 * @property endLoadingBlockTime The millisecond timer when loading a set of images ended.
 * @property loadQueue Tracks which images are currently loading via their unique keys.
 * @property IMAGE_LOADING_ERROR_EVENT The event name for counting how many image loading errors
 * occur.
 */
object FastImagePerformanceTracker {
    private val TAG = "FastImagePerfTracker"
    val UNKNOWN = "UNKNOWN"
    val IMAGE_LOADING_ERROR_EVENT = "ImageLoadingError"

    private var activeFeatureName = UNKNOWN
    private var activeItem = UNKNOWN
    private var imagesLoadedCount = 0
    private var totalDuration = 0L
    private var startLoadingBlockTime = 0L
    private var endLoadingBlockTime = 0L
    /**
     * Keys of attached images that have not yet loaded, failed, detached or been hidden. A
     * repeated key is held once.
     */
    private var loadQueue = HashSet<String>()

    /**
     * While this is null nothing is recorded, but counting and the reset after a report still
     * happen.
     */
    var eventRecorder: MetricsRecorder? = null

    /**
     * Performance tracking with this state machine goes like this:
     *
     * 1. Call {@method startMeasurement} with the feature name and item to start the performance
     *    tracking
     * 2. While images are loading attach any number of listeners to the tracker to respond to image
     *    loading events (load success, load fail, and item layout)
     * 3. When the view has finished loading call {@method reportMeasurements} to record the event
     *    information
     * 4. To actively prepare for the next loading block, reset the internal state to its sane
     *    starting point
     * 5. Enter initial state, and wait for the next loading block to start.
     */

    fun startMeasurement(featureName: String, item: String) {
        // No state is reset here. Only reportMeasurements clears counts, so images tracked before
        // this call still count toward the next report.
        activeItem = item
        activeFeatureName = featureName
    }

    /**
     * Records the image loading metric if any images were loaded, then resets the state.
     */
    fun reportMeasurements() {
        // When no image loaded, for example because all failed or detached, no metric is sent, but
        // the state is still reset.
        if (imagesLoadedCount > 0) {
            Logger.debug(
                TAG,
                "${getMetricName()} loaded $imagesLoadedCount " +
                    "images in ${totalDuration}ms"
            )

            eventRecorder?.recordEvent(
                getMetricName(),
                EventChannel.KEY_PERFORMANCE_EVENT,
                hashMapOf(
                    Pair("featureName", activeFeatureName),
                    Pair("count", imagesLoadedCount),
                    Pair("duration_in_milliseconds", totalDuration.toString())
                )
            )
        }

        resetState()
    }

    /**
     * Anytime fast image becomes visible for a focus item let the tracker know so it can be added
     * to the loader queue. When the load queue has no images in it, begin the timer.
     *
     * @param key The unique loaded key for the image.
     * @param timestamp The unique timestamp marker for the moment image was attached.
     */
    fun onImageAttachedToWindow(key: String, timestamp: Long = System.currentTimeMillis()) {
        /* When an image is attached to the window the timer will start if it has not yet started. */
        if (loadQueue.isEmpty()) {
            // A block starts only when the first image arrives in an empty queue. Attach A at 1000
            // and B at 1200; B loads at 1500 and A at 1800, so the block lasts 800ms.
            startLoadingBlockTime = timestamp
        }

        loadQueue.add(key)
    }

    /**
     * Anytime FastImage is detached from a view let the tracker object know so it doesn't expect a
     * loading event to be returned from the image.
     *
     * @param key The unique loaded key for the image.
     */
    fun onImageDetachedFromWindow(key: String) {
        // Emptying the queue this way adds no duration. The next attach starts a new block and
        // drops the time spent so far.
        loadQueue.remove(key)
    }

    /**
     * There are some cases where an item becomes gone, which then triggers an detach callback --
     * however that doesn't always occur. Listen for invisible fast images and remove those.
     *
     * @param key The unique loaded key for the image.
     * @param visibility The visibility status of the view.
     */
    fun onImageVisibilityChanged(key: String, visibility: Int) {
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            loadQueue.remove(key)
        }
    }

    /**
     * Anytime a RCTFastImageView successfully loads the {@param onFastImageLoaded} callback will
     * be invoked.
     *
     * @param key The unique loaded key for the image.
     * @param timestamp The unique timestamp marker for the moment the image was loaded.
     */
    fun onImageLoaded(key: String, timestamp: Long = System.currentTimeMillis()) {
        // Only keys still queued count, so a load after detach, or a second load for the same key,
        // is ignored.
        if (loadQueue.remove(key)) {
            imagesLoadedCount++
            updateTimeMarkers(timestamp)
        }
    }

    /**
     * Anytime a RCTFastImageView fails to load the {@param onFastImageLoadFailed} callback will
     * be invoked.
     *
     * @param key The unique loaded key for the image.
     * @param timestamp The unique timestamp marker for the moment the image failed loading.
     */
    fun onImageLoadError(key: String, timestamp: Long = System.currentTimeMillis()) {
        if (loadQueue.remove(key)) {
            // A failed image still closes the block, so its time counts toward totalDuration but
            // not toward imagesLoadedCount.
            updateTimeMarkers(timestamp)

            eventRecorder?.recordEvent(
                IMAGE_LOADING_ERROR_EVENT,
                EventChannel.OPERATIONAL,
                hashMapOf(
                    Pair("featureName", activeFeatureName),
                    Pair("key", key)
                )
            )
        }
    }

    /**
     * When no images remain in the load queue, closes the current loading block and adds its
     * duration to the running total.
     *
     * @param timestamp The timestamp marker for the moment the loading block ended.
     */
    private fun updateTimeMarkers(timestamp: Long = System.currentTimeMillis()) {
        // A block closes only when the last pending image settles. Blocks add up between reports:
        // 1000 to 1800 plus 3000 to 3500 gives 1300ms.
        if (loadQueue.isEmpty()) {
            endLoadingBlockTime = timestamp
            val duration = endLoadingBlockTime - startLoadingBlockTime
            totalDuration += duration
        }
    }

    /**
     * Resets the tracker's internal state back to initial values for the next loading block.
     */
    private fun resetState() {
        // The feature name and item are kept, so the next block reports under them unless
        // startMeasurement is called again.
        imagesLoadedCount = 0
        loadQueue = HashSet<String>()
        totalDuration = 0L
        startLoadingBlockTime = 0L
        endLoadingBlockTime = 0L
    }

    /**
     * Helper function to dynamically collect a metric key for the image loading performance metric.
     *
     * @return metricName An image loading metric name for the specified focus item.
     */
    private fun getMetricName(): String {
        // For example, start state "WARM" and feature "Home" give "WARM_ImageLoading_Home".
        return FeatureStartStateTracker.getFeatureStartState(
            activeFeatureName,
            activeItem
        ) + "_ImageLoading_${activeFeatureName}"
    }
}
