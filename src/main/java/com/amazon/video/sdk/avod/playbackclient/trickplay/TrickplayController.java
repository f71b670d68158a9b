package com.amazon.video.sdk.avod.playbackclient.trickplay;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackTrickplayFeature;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackProgressEventListener;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The TrickplayController is responsible for receiving legacy player events and coordinating with
 * the Trickplay components including TrickplaySeekThumbHandler which displays the trickplay images
 * and TrickplayImageLoader which is responsible for loading appropriate trickplay image files from
 * locally downloaded files.
 */
public class TrickplayController {

    // Object responsible for handling requests to load a new Trickplay image on a background thread.
    private TrickplayImageLoader mTrickplayImageLoader;

    // Media Index file that contains the TrickPlay metadata for the current video stream. Used for
    // loading the appropriate trickplay image file for the current timecode.
    private TrickplayIndex mTrickplayIndex;

    // Reference to ImageLoaderListener (normally TrickplaySeekThumbHandler)
    private final TrickplayImageLoader.ImageLoaderListener mTrickplayImageLoaderListener;

    // Reference to the video player provided by parent object
    private final VideoPlayer mVideoPlayer;

    // Seek Thumb Handler maintained for updating Seek Thumb while scrubbing
    private final PlaybackTrickplayFeature.TrickplaySeekThumbHandler mSeekThumbHandler;

    // Dispatcher of playback progress events
    private PlaybackEventDispatch mPlaybackEventDispatch;

    /**
     * Listener for handling PlaybackProgressEvents. PlaybackProgressEvents are fired when the user
     * makes manual adjustments to the playhead (fast forward, rewind, drag).
     */
    private final PlaybackProgressEventListener mProgressListener = new PlaybackProgressEventListener() {
        /**
         * Receives notification of a progress change due to user interaction.
         */
        @Override
        public void onProgressChanged() {

            // With no video player, progress events never load an image; the player itself is not
            // otherwise used here.
            if (mVideoPlayer == null) {
                return;
            }

            // The loader is only ever handed a non-negative offset.
            final long timeOffsetForDrawable = mSeekThumbHandler.getThumbPositionForScrubbing();

            if (timeOffsetForDrawable < 0) {
                return;
            }

            // Asynchronously load the Trickplay image file
            if (mTrickplayImageLoader != null) {
                // The loader only exists after registerForImageUpdates, so progress events that
                // arrive before then are dropped.
                mTrickplayImageLoader.loadImageAsync(timeOffsetForDrawable);
            }
        }

        // Mode and speed changes are ignored. Only progress changes request a new image.
        @Override
        public void onModeChanged(final Mode previous, final Mode current) {
        }

        @Override
        public void onSpeedChanged(final boolean previousIsPaused,
                                   final int previousPlaybackRate,
                                   final int playbackRate) {
        }
    };

    /**
     * Constructs the TrickplayController. The playback event dispatch is observed for
     * progress changes and the trickplay images are updated appropriately.
     *
     * @param trickplayImageLoaderListener
     *            The object that display thumbnails. Usually TrickplaySeekThumbHandler
     * @param videoPlayer
     *            The video player; no images are loaded while it is null.
     */
    public TrickplayController(
            final TrickplayImageLoader.ImageLoaderListener trickplayImageLoaderListener,
            final VideoPlayer videoPlayer,
            final PlaybackEventDispatch playbackEventDispatch,
            final PlaybackTrickplayFeature.TrickplaySeekThumbHandler seekThumbHandler) {

        // The constructor does not subscribe to events. Subscription starts only through enable()
        // or registerForImageUpdates.
        mTrickplayImageLoaderListener = trickplayImageLoaderListener;
        mVideoPlayer = videoPlayer;
        mPlaybackEventDispatch = playbackEventDispatch;
        mSeekThumbHandler = seekThumbHandler;

    }

    /**
     * Starts observing playback progress events.
     */
    public void enable() {
        // Subscribe to the playback progress events
        mPlaybackEventDispatch.addPlaybackProgressEventListener(mProgressListener);
    }

    /**
     * Stops observing playback progress events.
     */
    public void disable() {
        // Unsubscribe from the playback progress events
        mPlaybackEventDispatch.removePlaybackProgressEventListener(mProgressListener);
    }

    /**
     * Constructs the TrickPlayImageLoader and registers with the TrickplaySeekThumbHandler to receive
     * notification of trickplay updates.
     *
     * @param trickplayIndex
     *            The Mix-in index for the provided TrickPlay metadata.
     */
    public void registerForImageUpdates(@Nonnull final TrickplayIndex trickplayIndex) {

        // Store reference to Trickplay Index
        mTrickplayIndex = Preconditions.checkNotNull(trickplayIndex);

        // Construct the trickplay image loader
        mTrickplayImageLoader = new TrickplayImageLoader(trickplayIndex, mTrickplayImageLoaderListener);

        // Subscribe to the playback progress updates
        enable();

        // Allow the seek thumb handler to perform any initialization needed for handling trickplay images.
        if (mSeekThumbHandler != null) {
            // The handler is initialized with the index before the forced update below, so the
            // first image request comes after this setup. Each call to this method builds a new
            // loader, and the previous loader is not destroyed here.
            mSeekThumbHandler.initialize(mTrickplayIndex);
        }
        // Force initial update to the trickplay image
        mProgressListener.onProgressChanged();
    }
}
