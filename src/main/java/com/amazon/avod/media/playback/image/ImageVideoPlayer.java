/*
 * Plays a still image as a fixed-length video: prepareAsync loads the bitmap on the shared
 * executor and reports it prepared, setRenderingSettings and setVideoRegion place an image view,
 * and start, pause and seekTo run a clock while a delayed runnable on the UI handler marks the
 * end. The clock is mPositionMillis plus the time since mPlayStartNanos, and these fields and
 * mIsCompleted are only changed inside synchronized methods. Every view change after construction
 * is posted to the UI handler. Many experience-controller calls are no-ops, empty answers or
 * UnsupportedOperationException.
 */
package com.amazon.avod.media.playback.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * A {@link com.amazon.avod.media.playback.VideoPlayer} for still images (JPEG, PNG): the image at the
 * specification's URL is loaded and shown in the rendering settings' parent view for the
 * specification's duration, as if it were a video of that length. Playing runs the clock, pausing
 * stops it, and reaching the duration completes the playback.
 */
public class ImageVideoPlayer extends VideoPlayerBase {
    private final ExecutorService mExecutor;
    private final Handler mUiHandler;
    private final DeviceConfiguration mDeviceConfiguration;
    private final ImageView mImageView;
    /**
     * Posted with a delay equal to the remaining time whenever play begins, and removed on pause,
     * seek and termination, so at most one end is pending.
     */
    private final Runnable mCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            onDurationReached();
        }
    };

    private PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NATIVE;
    private VideoConfig mVideoConfig;
    private VideoRegion mRegion;
    /**
     * Volatile because it is written on the executor thread and read by region and buffer queries
     * on others; null until loaded.
     */
    private volatile Bitmap mBitmap;
    /**
     * The parent view from the last accepted rendering settings; termination removes the image
     * view from it.
     */
    private RelativeLayout mParentView;
    /**
     * Set by prepareAsync from the specification; 0 when it has no duration.
     */
    private long mDurationMillis;
    /**
     * The position reached before the current play period, in milliseconds.
     */
    private long mPositionMillis;
    /**
     * When the current play period started (elapsed nanoseconds), or -1 while not playing.
     */
    private long mPlayStartNanos = -1;
    /**
     * Set when the duration is reached; start refuses to run until a seek clears it.
     */
    private boolean mIsCompleted;

    /**
     * The Playback Experience Controller
     */
    protected final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {
        @Override
        public void manuallyTriggerFailover(FailoverType input) {
            // Failover and restart have no meaning for a single image and throw.
            throw new UnsupportedOperationException("ImageVideoPlayer: manuallyTriggerFailover() not implemented.");
        }

        @Override
        public void restart(final PlaybackRestartEvent input) {
            throw new UnsupportedOperationException("ImageVideoPlayer: restart() not implemented.");
        }

        @Override
        @Nonnull
        public Optional<String> getLanguage() {
            DLog.warnf("getLanguage is unimplemented.");
            return Optional.absent();
        }

        @Override
        @Nonnull
        public Optional<String> getAudioTrackId() {
            DLog.warnf("getAudioTrackId is unimplemented.");
            return Optional.absent();
        }

        @Override
        public void changeAudioLanguage(@Nonnull String audioLanguage) {
            // Do Nothing
        }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
            return Collections.emptySet();
        }

        @Override
        public void startSubtitleDownload(final String url) {
            //do nothing, we don't handle subtitles in this player.
        }

        @Override
        public void stopSubtitleDownload() {
            //do nothing again.
        }

        @Override
        public void onSubtitlesCallbackComplete() {
            //do nothing yet again.
        }

        @Override
        public void registerSubtitleListener(SubtitlesListener subtitlesCallback) {
            //we really don't do anything with subtitles here.
        }

        @Override
        public void deregisterSubtitleListener(SubtitlesListener subtitlesCallback) {
            //we really don't do anything!
        }

        @Override
        public boolean isStreamingSubtitlesSupported() {
            return false;
        }

        @Override
        public Set<String> getAvailableAudioLanguages() {
            return Collections.emptySet();
        }

        @Override
        public Optional<String> getCurrentAudioLanguage() {
            return Optional.absent();
        }

        @Override
        @Nullable
        public PlaybackMediaEventReporters getAloysiusReporter() {
            // This player has no reporter, so callers must handle null.
            return null;
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            // The live-window queries throw, because an image has no live window.
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Override
        public void restrictLiveWindowMillis(final long window) {
            throw new UnsupportedOperationException("restrictLiveWindowMillis not supported");
        }

        @Override
        public void changeAudio(
                @Nullable final String audioTrackId,
                @Nullable final AudioFormat audioFormat,
                @Nullable final String language,
                final boolean updateDownloadedContent) {
            DLog.warnf("changeAudio is unimplemented.");
            // The change is reported as starting and then failing at once, so listeners waiting
            // for completion always get an answer. The previous track is sent as absent.
            getEventProxy().onAudioTrackChangeStarted(Optional.<String>absent(), Optional.fromNullable(audioTrackId));
            getEventProxy().onAudioTrackChangeCompleted(AudioTrackChangeListener.Status.FAILURE);
        }

        @Override
        public void changeMediaQuality(final MediaQuality newQuality) {
            DLog.warnf("changeMediaQuality not implemented for ImageVideoPlayer");
            //no-op
        }

        @Override
        public void changeMaxResolution(VideoResolution.ResolutionBand maxResolution) {
            DLog.warnf("changeMaxResolution not implemented for ImageVideoPlayer");
            //no-op
        }

        @Override
        public void setRestrictPlaybackToBufferedContent(final boolean restrictToBufferedContent) {
            DLog.warnf("setRestrictPlaybackToBufferedContent not implemented for ImageVideoPlayer");
            //no-op
        }

        @Override
        public void setWANStreamingStatus(final boolean status) {
            DLog.warnf("setWANStreamingStatus not implemented for ImageVideoPlayer");
            //no-op
        }

        @Override
        public void setHdrStatus(final boolean enableHdr) {
            DLog.warnf("setHdrStatus not supported in ImageVideoPlayer");
        }


        @Override
        public void setZoomLevel(@Nonnull final PlaybackZoomLevel newZoomLevel) {
            // The image is always shown whole inside its region; the level is only kept.
            mZoomLevel = Preconditions.checkNotNull(newZoomLevel, "zoomLevel");
        }

        @Override
        public void scaleVolume(final float scalar) {
            // An image has no sound, so there is no volume to scale.
            DLog.logf("Ignoring volume scale %s for an image", scalar);
        }

        @Override
        @Nullable
        public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
            return null;
        }

        @Override
        public void setFailoverZigZagSpeed(int speedPercentage) {
            // Do nothing
        }

        @Override
        @Nonnull
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
            // The audio queries answer with empty collections and the default format, since an
            // image has no audio.
            return ImmutableList.of();
        }

        @Override
        @Nonnull
        public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
            return ImmutableSet.of();
        }

        @Override
        @Nonnull
        public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
            return AudioFormat.DEFAULT;
        }

        @Override
        @Nonnull
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        @Nonnull
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            // Holds only after the image has been loaded.
            Preconditions.checkState(mVideoConfig != null, "This method must be called after preparation");
            return mVideoConfig;
        }

        @Override
        public void setVideoPlayerInBackground(final boolean inBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported on the "
                                                            + "ImageVideoPlayer. do so through the "
                                                            + "AdPlaybackStateMachine");
        }

        // Fixes the image to a region built from the given rules and the screen size.
        @Override
        public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) {
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();
            final Bitmap bitmap = mBitmap;
            // The image's own aspect ratio; a region of the whole screen while no image is loaded.
            final float aspectRatio = bitmap == null ? 0f : (float) bitmap.getWidth() / bitmap.getHeight();
            // For example, a 1920 by 1080 bitmap gives about 1.78; the built region is stored and
            // then posted to the image view.
            mRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules)
                    .build(aspectRatio, screenWidth, screenHeight);
            applyRegion();
        }

        @Override
        @Nonnull
        public VideoRegion getVideoRegion() {
            return mRegion;
        }

        @Override
        @Nonnull
        public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
            throw new UnsupportedOperationException("getVideoPlaybackEngine not supported");
        }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            return Optional.absent();
        }

        @Override
        public long convertMediaTimeToUTCMillis(long mediaTimeMillis) {
            throw new UnsupportedOperationException("convertMediaTimeToUTCMillis not supported");
        }
    };

    @Inject
    public ImageVideoPlayer(@Nonnull final MediaSystemSharedContext sharedContext) {
        // Creates the image view with the application context and shows it through the main UI
        // handler.
        this(sharedContext, Handlers.getUIHandler(), new ImageView(sharedContext.getAppContext()));
    }

    ImageVideoPlayer(@Nonnull final MediaSystemSharedContext sharedContext, @Nonnull final Handler uiHandler,
            @Nonnull final ImageView imageView) {
        super(new PlaybackListenerProxy());
        Preconditions.checkNotNull(sharedContext, "sharedContext");
        mExecutor = sharedContext.getExecutorService();
        mDeviceConfiguration = sharedContext.getDeviceConfiguration();
        mUiHandler = Preconditions.checkNotNull(uiHandler, "uiHandler");
        mImageView = Preconditions.checkNotNull(imageView, "imageView");
        // FIT_CENTER scales the whole image into the view while keeping its aspect ratio.
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Loads the image on the media system's executor; listeners hear onPrepared once it is loaded,
     * or an error if it cannot be.
     */
    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, @Nullable final File storagePath) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        final TimeSpan duration = videoSpecification.getDuration();
        // The duration is read on the calling thread before loading starts; a null duration gives
        // 0, so a later start completes almost at once.
        mDurationMillis = duration == null ? 0 : duration.getTotalMilliseconds();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Loading runs on the executor because it opens a URL; any failure to load or
                // decode ends in an error, and the player then never reports prepared.
                final Bitmap bitmap = loadBitmap(videoSpecification.getUrl());
                if (bitmap == null) {
                    notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
                    return;
                }
                mBitmap = bitmap;
                // Both resolutions are the bitmap's size, and the aspect ratio is width over
                // height, e.g. 800 by 600 gives 1.333.
                mVideoConfig = new VideoConfig(videoSpecification.getMimeType(),
                        new VideoResolution(bitmap.getWidth(), bitmap.getHeight()),
                        new VideoResolution(bitmap.getWidth(), bitmap.getHeight()),
                        null, false, false, (double) bitmap.getWidth() / bitmap.getHeight());
                // Views may only be touched on the UI thread, so the bitmap is handed over by
                // post; onPrepared can therefore reach listeners before the image is on screen.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(bitmap);
                    }
                });
                // Reported as streaming whatever the URL's scheme.
                notifyPrepared(PlaybackDataSource.STREAMING);
            }
        });
    }

    @Nullable
    private static Bitmap loadBitmap(@Nonnull final String url) {
        // The stream is closed by try-with-resources; a malformed URL is also an IOException and
        // so yields null, as does data BitmapFactory cannot decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (final IOException e) {
            DLog.exceptionf(e, "Could not load image %s", url);
            return null;
        }
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        final RelativeLayout parentView = settings.getParentView();
        // Without a parent view the settings are ignored and the call changes nothing.
        if (parentView == null) {
            DLog.warnf("An image can only be shown in a parent view, not on a bare surface");
            return;
        }
        mParentView = parentView;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is added only when it has no parent, so repeated settings do not add it
                // twice; a view already attached to another parent stays there.
                if (mImageView.getParent() == null) {
                    parentView.addView(mImageView, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                // Reapplies the stored region now that the view is in a layout.
                applyRegion();
            }
        });
    }

    private void applyRegion() {
        // Read once so the posted runnable uses the region as it was when scheduled; with no
        // region yet the view keeps its current layout.
        final VideoRegion region = mRegion;
        if (region == null) {
            return;
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Positions the view at the region's size, offset by margins from the parent's
                // top-left corner.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(region.getWidth(), region.getHeight());
                params.leftMargin = region.getFromLeft();
                params.topMargin = region.getFromTop();
                mImageView.setLayoutParams(params);
            }
        });
    }

    @Override
    public synchronized void start() {
        // Start does nothing while already playing or after completion; a seek must come first to
        // play a completed image again.
        if (mPlayStartNanos >= 0 || mIsCompleted) {
            return;
        }
        // Any start from position 0 counts as the first, so seeking back to 0 and starting reports
        // onStart and notifyStarted again rather than onResume.
        final boolean isFirstStart = mPositionMillis == 0;
        mPlayStartNanos = System.nanoTime();
        // The end is scheduled for the remaining time: with a 10000 ms duration paused at 4000 ms,
        // completion fires 6000 ms later, and the max keeps the delay from going negative.
        mUiHandler.postDelayed(mCompletionRunnable, Math.max(0, mDurationMillis - mPositionMillis));
        final PlaybackEventContext eventContext = newEventContext();
        if (isFirstStart) {
            getEventProxy().onStart(eventContext);
            notifyStarted(PlaybackDataSource.STREAMING);
        } else {
            getEventProxy().onResume(eventContext);
        }
    }

    @Override
    public synchronized void pause() {
        if (mPlayStartNanos < 0) {
            return;
        }
        // The position must be captured while mPlayStartNanos still marks the play period, since
        // getCurrentPosition reads it, so these two lines cannot swap.
        mPositionMillis = getCurrentPosition();
        mPlayStartNanos = -1;
        // Cancels the pending end so a paused image does not complete.
        mUiHandler.removeCallbacks(mCompletionRunnable);
        getEventProxy().onPause(newEventContext());
    }

    @Override
    public synchronized void seekTo(final long positionInMs) {
        final boolean isPlaying = mPlayStartNanos >= 0;
        // The seek-start context carries the position before the seek, and the seek-end context
        // carries the new one.
        getEventProxy().onSeekStart(TimeSpan.fromMilliseconds(positionInMs), newEventContext());
        mUiHandler.removeCallbacks(mCompletionRunnable);
        // The target is clamped into the duration: with 10000 ms, -500 gives 0 and 15000 gives
        // 10000. Clearing mIsCompleted lets start play again.
        mPositionMillis = Math.max(0, Math.min(positionInMs, mDurationMillis));
        mIsCompleted = false;
        // A running clock restarts from the new position with a fresh end, so seeking to the end
        // while playing completes at once; a paused clock stays paused.
        if (isPlaying) {
            mPlayStartNanos = System.nanoTime();
            mUiHandler.postDelayed(mCompletionRunnable, mDurationMillis - mPositionMillis);
        }
        getEventProxy().onSeekEnd(newEventContext());
    }

    private synchronized void onDurationReached() {
        // A completion that runs after pause or termination stopped the clock is ignored.
        if (mPlayStartNanos < 0) {
            return;
        }
        mPositionMillis = mDurationMillis;
        mPlayStartNanos = -1;
        mIsCompleted = true;
        notifyCompleted();
    }

    @Nonnull
    private PlaybackEventContext newEventContext() {
        // The context carries the clock's position in milliseconds at the moment of the call.
        return new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);
    }

    @Override
    protected synchronized void terminatePlayback(final boolean userOriginated, @Nullable final MediaException mediaException) {
        mUiHandler.removeCallbacks(mCompletionRunnable);
        mPlayStartNanos = -1;
        getEventProxy().onStop(newEventContext());
        // Read before posting so the runnable removes the view from the parent known at
        // termination.
        final RelativeLayout parentView = mParentView;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (parentView != null) {
                    parentView.removeView(mImageView);
                }
                // Only the view's image is cleared on the UI thread; mBitmap itself is kept.
                mImageView.setImageBitmap(null);
            }
        });
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (mPlayStartNanos < 0) {
            return mPositionMillis;
        }
        // Elapsed time from System.nanoTime is cut to whole milliseconds and then capped at the
        // duration: started at 4000 ms with 2500 ms passed gives 6500, and in a 10000 ms image a
        // late completion runnable never lets it pass 10000.
        final long playedMillis = (System.nanoTime() - mPlayStartNanos) / 1000000L;
        return Math.min(mDurationMillis, mPositionMillis + playedMillis);
    }

    @Override
    public long getCurrentPositionUTC() {
        // No UTC-based time exists for an image, so all four UTC methods throw.
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in ImageVideoPlayer");
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        throw new UnsupportedOperationException("getCurrentEncodeTimeUTCMillis is not supported in ImageVideoPlayer");
    }

    @Override
    public void seekToUTC(final long utcTime) {
        throw new UnsupportedOperationException("seekToUTC is not supported in ImageVideoPlayer");
    }

    @Override
    public void seekToUTCEncodeTime(final long position) {
        throw new UnsupportedOperationException("seekToUTCEncodeTime is not supported in ImageVideoPlayer");
    }

    /**
     * @return the whole duration once the image is loaded: there is nothing more to buffer
     */
    @Override
    public long getBufferPosition() {
        return mBitmap == null ? 0 : mDurationMillis;
    }

    @Override
    public int getBufferPercentage() {
        // Likewise 100 percent once loaded and 0 before.
        return mBitmap == null ? 0 : 100;
    }

    @Override
    public long getDuration() {
        return mDurationMillis;
    }

    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        // An image has no streaming statistics, so the shared empty statistics are returned.
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        // Returns the same controller instance on every call.
        return mExperienceController;
    }
}
