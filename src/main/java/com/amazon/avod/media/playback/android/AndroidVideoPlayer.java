/*
 * Adapts Android's MediaPlayer, through a state-tracking wrapper, to the shared video player base
 * class. Playback commands such as prepare, start, pause, seek and terminate go straight to the
 * wrapped player. Its state transitions run on a one-thread executor, where a listener turns them
 * into ad-playback, buffer, seek, pause and error events on the event proxy. A semaphore links
 * surface creation to preparation: creating a surface takes its permit, the surface's onCreated
 * releases it, and the PREPARED handler waits up to five seconds for it. Surface size is
 * recomputed from zoom level and video size after preparation and on size, zoom and parent-layout
 * changes.
 */
package com.amazon.avod.media.playback.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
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
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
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
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * AndroidVideoPlayer is an implementation of the VideoPlayer interface backed by Android's MediaPlayer.
 */
public class AndroidVideoPlayer extends VideoPlayerBase {

    /**
     * Max amount of time, in seconds, to wait for a surface to become ready before attempting to start playback.
     */
    private static final int SURFACE_CREATION_TIMEOUT_SECONDS = 5;

    /**
     * Android's media player has APIs for seeking that take integer arguments.  Since it is guaranteed that the seek
     * position is smaller than int max value (See {@link #seekTo(long)})), we can assume these seek positions are
     * valid even when returned from the media player as int.
     */
    private TimeSpan mSeekToPosition;

    /**
     * The current zoom level.
     */
    private PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NATIVE;

    /**
     * This should be set for each piece of media content by the player after it has been loaded.
     */
    private VideoConfig mVideoConfig = null;

    /**
     * The Playback Experience Controller
     */
    protected final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {
        @Override
        public void manuallyTriggerFailover(FailoverType input) {
            // Failover is not available on this player, so any call fails at once with
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("AndroidVideoPlayer: manuallyTriggerFailover() not implemented.");
        }

        @Override
        public void restart(final PlaybackRestartEvent input) {
            throw new UnsupportedOperationException("AndroidVideoPlayer: restart() not implemented.");
        }

        @Override
        @Nonnull
        public Optional<String> getLanguage() {
            // Logs a warning and returns absent, so a caller sees no language instead of an
            // exception.
            DLog.warnf("getLanguage is unimplemented.");
            return Optional.absent();
        }

        @Override
        @Nonnull
        public Optional<String> getAudioTrackId() {
            DLog.warnf("getAudioTrackId is unimplemented.");
            return Optional.absent();
        }

        // Silently ignores the request; unlike the other unimplemented setters, no warning is
        // logged.
        @Override
        public void changeAudioLanguage(@Nonnull String audioLanguage) {
            // Do Nothing
        }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
            // All subtitle hooks below are inert, and isStreamingSubtitlesSupported reports false.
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
            // Null is the declared result, so callers must handle the absence of a reporter.
            return null;
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            // The three live-window methods throw, because this player has no live window.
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
            // Even though nothing changes, listeners get a full start/complete pair so a pending
            // audio switch ends: the start carries no previous track and the requested id, which
            // may be absent, and the completion always reports FAILURE.
            DLog.warnf("changeAudio is unimplemented.");
            getEventProxy().onAudioTrackChangeStarted(Optional.<String>absent(), Optional.fromNullable(audioTrackId));
            getEventProxy().onAudioTrackChangeCompleted(AudioTrackChangeListener.Status.FAILURE);
        }

        @Override
        public void changeMediaQuality(final MediaQuality newQuality) {
            // The quality, resolution, buffered-content, WAN and HDR setters below only log a
            // warning and change nothing.
            DLog.warnf("changeMediaQuality not implemented for AndroidVideoPlayer");
            //no-op
        }

        @Override
        public void changeMaxResolution(VideoResolution.ResolutionBand maxResolution) {
            DLog.warnf("changeMaxResolution not implemented for AndroidVideoPlayer");
            //no-op
        }

        @Override
        public void setRestrictPlaybackToBufferedContent(final boolean restrictToBufferedContent) {
            DLog.warnf("setRestrictPlaybackToBufferedContent not implemented for AndroidVideoPlayer");
            //no-op
        }

        @Override
        public void setWANStreamingStatus(final boolean status) {
            DLog.warnf("setWANStreamingStatus not implemented for AndroidVideoPlayer");
            //no-op
        }

        @Override
        public void setHdrStatus(final boolean enableHdr) {
            DLog.warnf("setHdrStatus not supported in AndroidVideoPlayer");
        }


        @Override
        public void setZoomLevel(@Nonnull final PlaybackZoomLevel newZoomLevel) {
            // The null check runs before the assignment, so a null argument throws
            // NullPointerException and keeps the previous zoom. If the player is not in a playback
            // state, applyVideoDimensions does nothing, and the stored level is applied at the
            // next PREPARED or size change.
            mZoomLevel = Preconditions.checkNotNull(newZoomLevel, "zoomLevel");
            applyVideoDimensions();
        }

        @Override
        public void scaleVolume(final float scalar) {
            // Clamps to the 0..1 range MediaPlayer accepts, e.g. 1.5 becomes 1.0, -0.2 becomes
            // 0.0, and 0.4 is unchanged; the same gain goes to the left and right channels.
            float scaleInBounds = Math.max(0f, Math.min(1f, scalar));
            DLog.logf("Scaling volume to %s", scaleInBounds);
            mMediaPlayer.setVolume(scaleInBounds, scaleInBounds);
        }

        @Override
        @Nullable
        public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
            // No time-shift policy exists for this player, so null is returned without checking
            // player state.
            return null;
        }

        @Override
        public void setFailoverZigZagSpeed(int speedPercentage) {
            // Do nothing
        }

        @Override
        @Nonnull
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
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
            // Always reports the default format, whatever the content carries.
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
            // mVideoConfig is assigned only by the video-size listener, so this throws
            // IllegalStateException until the first onVideoSizeChanged callback. It also keeps the
            // last value reported before setVideoRegion unregisters that listener.
            Preconditions.checkState(mVideoConfig != null, "This method must be called after preparation");
            return mVideoConfig;
        }

        @Override
        public void setVideoPlayerInBackground(final boolean inBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported on the "
                                                            + "AndroidVideoPlayer. do so through the "
                                                            + "AdPlaybackStateMachine");
        }

        @Override
        public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) {
            // Prevent computing a location again from resolving resolution changed events
            mMediaPlayer.setOnVideoSizeChangedListener(null);

            // The size listener is removed above and never registered again in this class. After
            // this call, neither mVideoConfig nor the surface size tracks later resolution
            // changes.
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();
            // Float division of the player's reported size, e.g. 1920x1080 gives about 1.778.
            final float aspectRatio = (float)mMediaPlayer.getVideoWidth() / mMediaPlayer.getVideoHeight();

            // Builds the region from the caller's rules, this aspect ratio and the full screen
            // size. It is stored so getVideoRegion returns it, and then it is applied to the
            // surface.
            mRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules)
                    .build(aspectRatio, screenWidth, screenHeight);

            mSurface.setVideoRegion(mRegion);
        }

        @Override
        @Nonnull
        public VideoRegion getVideoRegion() {
            // Until setVideoRegion runs, this is the full-screen region from the constructor;
            // applyVideoDimensions resizes the surface but never updates this field.
            return mRegion;
        }

        @Override
        @Nonnull
        public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
            // Video playback engine access and media-to-UTC conversion are unsupported and throw.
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

    /**
     * Listens for state changes from the stateful player used internally by {@link AndroidVideoPlayer}.
     */
    protected final GenericVideoPlayerStateTracker.StateChangeListener mStateChangeListener =
            new GenericVideoPlayerStateTracker.StateChangeListener() {

        @Override
        public void onStateChange(final GenericVideoPlayerState previousState,
                final GenericVideoPlayerState newState) {
            // The position is read when the listener runs on the executor thread, which can be
            // later than the transition itself.
            final PlaybackEventContext eventContext =
                    new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);

            /* Report ad playback state changes */
            switch (newState) {
                case PREPARED:
                    getEventProxy().onAdPlaybackLoaded();
                    break;
                case PLAYING:
                    getEventProxy().onAdPlaybackPlaying();
                    break;
                case PAUSED:
                case PAUSED_DURING_BUFFERING:
                case BUFFERING:
                    getEventProxy().onAdPlaybackPaused();
                    break;
                case COMPLETED:
                    getEventProxy().onAdPlaybackCompleted();
                    break;
                default:
                    break;
            }

            // The second pass picks events from the new state, and for PLAYING, PAUSED and
            // BUFFERING also from the state it left.
            if (newState == GenericVideoPlayerState.COMPLETED) {
                notifyCompleted();
            } else if (newState == GenericVideoPlayerState.PREPARING) {
                // Opens the initial-loading buffer event; it is closed only when PLAYING follows
                // PREPARED.
                getEventProxy().sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, eventContext, null);
            } else if (newState == GenericVideoPlayerState.PREPARED) {
                try {
                    // Waits up to five seconds for the surface permit, which Create mode took and
                    // onCreated gives back. Releasing at once only tests availability and leaves
                    // the permit free. With the public constructors' one-permit semaphore and
                    // Attach mode, no permit was taken, so this succeeds immediately. On timeout
                    // or interruption the code goes on to size the surface and report prepared
                    // anyway.
                    if (mSurfaceSemaphore.tryAcquire(SURFACE_CREATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        mSurfaceSemaphore.release();
                    } else {
                        DLog.warnf("Timed out while waiting for surface (%s seconds)",
                                SURFACE_CREATION_TIMEOUT_SECONDS);
                    }

                    // TODO - Any errors should be propagated back before onPrepared
                } catch (final InterruptedException e) {
                    DLog.warnf("Interrupted while waiting for surface");
                }

                // Once the video player is prepared, size the surface for the current zoom level
                applyVideoDimensions();

                // Runs after sizing, so listeners that get the prepared notification find the
                // surface already sized for the current zoom.
                notifyPrepared(mMediaPlayer.getPlaybackStatus());
            } else if (newState == GenericVideoPlayerState.PLAYING) {
                // Which event is sent depends on the state left. From PREPARED: start, end of
                // initial loading, then started. From PAUSED: resume. From BUFFERING: end of an
                // unexpected buffer. From SEEKING: seek end. Any other previous state sends
                // nothing here.
                if (previousState == GenericVideoPlayerState.PREPARED) {
                    getEventProxy().onStart(eventContext);
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, eventContext);
                    getEventProxy().onStarted(mMediaPlayer.getPlaybackStatus());
                } else if (previousState == GenericVideoPlayerState.PAUSED) {
                    getEventProxy().onResume(eventContext);
                } else if (previousState == GenericVideoPlayerState.BUFFERING) {
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, eventContext);
                } else if (previousState == GenericVideoPlayerState.SEEKING) {
                    getEventProxy().onSeekEnd(eventContext);
                }
            } else if (newState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                // Reports the pause while the unexpected-buffer event opened by BUFFERING stays
                // open.
                getEventProxy().onPause(eventContext);
            } else if (newState == GenericVideoPlayerState.PAUSED) {
                if (previousState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    // The pause was already reported on entering PAUSED_DURING_BUFFERING, so this
                    // transition closes the open buffer event instead of pausing twice.
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, eventContext);
                } else {
                    getEventProxy().onPause(eventContext);
                }
            } else if (newState == GenericVideoPlayerState.SEEKING) {
                // seekTo records the target before calling the player, so it is available here; if
                // no seek has been made through this class, null is passed.
                getEventProxy().onSeekStart(mSeekToPosition, eventContext);
            } else if (newState == GenericVideoPlayerState.BUFFERING) {
                if (previousState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    // Leaving a buffering pause back into BUFFERING reports a start first, then
                    // opens a new unexpected-buffer event.
                    getEventProxy().onStart(eventContext);
                }
                getEventProxy().sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, eventContext, null);
            } else if (newState == GenericVideoPlayerState.TERMINATED) {
                getEventProxy().onStop(eventContext);
            } else if (newState == GenericVideoPlayerState.ERRORED) {
                // Every player error is reported with the same error code, whatever the underlying
                // cause.
                notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
            }
        }
    };

    /**
     * Propagates the size of the video upstream and applies any needed transforms (eg. scaling the surface to fit the
     * new video resolution).
     */
    protected final MediaPlayer.OnVideoSizeChangedListener mSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
            DLog.logf("onVideoSizeChanged invoked: w:%d, h:%d", width, height);

            final double aspectRatio;
            // A zero height marks the aspect ratio as -1 instead of dividing by zero; e.g.
            // 1280x720 gives about 1.778.
            if (height > 0) {
                aspectRatio = (double) width / (double) height;
            } else {
                aspectRatio = -1;
            }
            final VideoResolution originalResolution =
                    new VideoResolution(width, height, aspectRatio);

            // Replaced on every callback, with the reported resolution used for both resolution
            // arguments.
            mVideoConfig = new VideoConfig("unkn", originalResolution, originalResolution, null, false, false,
                    aspectRatio);

            // Ensure the surface matches the new video size
            applyVideoDimensions();
        }
    };

    /**
     * Handles onCreated/onDestroyed cases for the underlying AndroidVideoSurface.  These are receptacles for Surfaces
     * that will be displayed on screen.
     */
    protected final AndroidVideoSurface.CreationListener mSurfaceCreationListener = new AndroidVideoSurface.CreationListener() {
        @Override
        public void onCreated(final SurfaceHolder holder) {
            // Returns the permit taken in setRenderingSettings, so a PREPARED handler waiting in
            // tryAcquire can go on; the display is then bound to the new holder.
            mSurfaceSemaphore.release();
            mMediaPlayer.setDisplay(holder);
        }

        @Override
        public void onDestroyed(final SurfaceHolder holder) {
            // Detaches the display from the player when the surface holder is destroyed.
            mMediaPlayer.setDisplay(null);
        }
    };

    /**
     * Internal MediaPlayer used for playback.
     */
    private final StatefulAndroidMediaPlayer mMediaPlayer;

    /**
     * Wrapper around the surface the video is rendered on.
     */
    private final AndroidVideoSurface mSurface;

    /**
     * Calculator for aspect ratio scaling.
     */
    private final ZoomCalculator mZoomCalculator;

    /**
     * Used for running callbacks without blocking the caller.
     */
    private final ExecutorService mCallbackExecutor;

    /**
     * Used to signal when the surface is ready so that the media player can be prepared.
     */
    private final Semaphore mSurfaceSemaphore;

    /**
     * The parent Relative Layout this player's surface is part of.
     *
     * Used to listen for size changes.
     */
    private RelativeLayout mParentRelativeLayout;

    /**
     * The layout change listener.
     */
    private LayoutChangeListener mLayoutChangeListener;
    /**
     * Listener for buffering status.
     */
    private final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                /**
                 * Reports when the entire content has been buffered.
                 */
                @Override
                public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    // Only exactly 100 percent counts; no flag suppresses repeats, so each
                    // callback reporting 100 fires the event again.
                    if (percent == 100) {
                        DLog.devf("Content file downloaded.");
                        getEventProxy().onContentDownloaded();
                    }
                }
            };

    /**
     * The device configuration.
     */
    private final DeviceConfiguration mDeviceConfiguration;

    /**
     * Currently active video region.
     */
    private VideoRegion mRegion;

    /**
     * Enabling this allows resizing the {@link AndroidVideoSurface} to match changes to the parent layout.
     */
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;

    /**
     * Main constructor for the {@link AndroidVideoPlayer}.
     *
     * @param listenerProxy the listener proxy used by the player to report state back to the parent system.
     * @param mediaPlayer the underlying Android Media Player.
     * @param surfaceWrapper the surface wrapper.
     * @param executorService the thread executor.
     * @param zoomCalculator the zoom calculator.
     * @param surfaceSemaphore the surface semaphore.
     * @param configuration a handle to the device configuration.
     * @param mediaDefaultConfiguration a handle to the media default configs.
     */
    AndroidVideoPlayer(@Nonnull final PlaybackListenerProxy listenerProxy,
                      @Nonnull final StatefulAndroidMediaPlayer mediaPlayer,
                      @Nonnull final AndroidVideoSurface surfaceWrapper,
                      @Nonnull final ExecutorService executorService,
                      @Nonnull final ZoomCalculator zoomCalculator,
                      @Nonnull final Semaphore surfaceSemaphore,
                      @Nonnull final DeviceConfiguration configuration,
                      @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        // The listener proxy is handed to the base class, which backs getEventProxy, used by every
        // callback in this class.
        super(listenerProxy);

        mMediaPlayer = mediaPlayer;
        mSurface = surfaceWrapper;
        mZoomCalculator = zoomCalculator;
        mCallbackExecutor = executorService;
        mSurfaceSemaphore = surfaceSemaphore;

        // Set up the size change listener
        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangeListener);

        // Listen for media player state changes.  By using the asynchronous delegate, we avoid blocking the caller
        // from the player by having the underlying state tracker trigger our listener on the posted thread from the
        // thread pool.
        mMediaPlayer.setStateChangeListener(
                new GenericVideoPlayerStateTracker.AsynchronousStateChangeListenerDelegate(mCallbackExecutor,
                        mStateChangeListener));

        // Buffering updates are handled by mOnBufferingUpdateListener, which reports when the
        // whole content is downloaded.
        mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

        // Starts with the full-screen region, which stays in place until setVideoRegion supplies
        // rules.
        mRegion = mZoomCalculator.getVideoRegionForScreenSize();

        // The device configuration is null-checked only here, after the zoom calculator has
        // already produced the initial region.
        mDeviceConfiguration = Preconditions.checkNotNull(configuration, "deviceConfiguration");

        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // Read once, so changing the configuration later does not affect an existing player.
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
    }

    /**
     * Injectable constructor for {@link AndroidVideoPlayer}.
     *
     * @param systemContext the default media system dependencies.
     * @param qosCommunicationService QOS service.
     */
    @Inject
    public AndroidVideoPlayer(@Nonnull final MediaSystemSharedContext systemContext,
                              @Nullable final QOSCommunicationService qosCommunicationService) {
        // Uses the device configuration that the shared context supplies.
        this(systemContext, systemContext.getDeviceConfiguration(), qosCommunicationService);
    }

    /**
     * Constructor for the {@link AndroidVideoPlayer}.
     *
     * @param systemContext the default media system dependencies.
     * @param deviceConfiguration the device configuration handle.
     * @param qosCommunicationService QOS service.
     */
    public AndroidVideoPlayer(@Nonnull final MediaSystemSharedContext systemContext,
                              @Nonnull final DeviceConfiguration deviceConfiguration,
                              @Nullable final QOSCommunicationService qosCommunicationService) {
        // The executor has one worker thread, so state callbacks never run concurrently. The
        // semaphore starts with one permit, which lets the PREPARED wait pass at once in Attach
        // mode.
        this(new PlaybackListenerProxy(),
                new StatefulAndroidMediaPlayer(systemContext.getAppContext(), qosCommunicationService),
                new AndroidVideoSurface(systemContext.getAppContext()),
                ExecutorBuilder.newBuilderFor(AndroidVideoPlayer.class)
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build(),
                new ZoomCalculator(deviceConfiguration),
                new Semaphore(1),
                deviceConfiguration,
                MediaDefaultConfiguration.getInstance());
    }

    /**
     * Only the specification's URL is used; persistedFile is ignored. Progress arrives later as
     * PREPARING and PREPARED state changes.
     */
    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification,
                             @Nonnull final File persistedFile) throws MediaException {
        // TODO - Handle Downloads
        final Uri videoUri = Uri.parse(videoSpecification.getUrl());
        mMediaPlayer.prepareAsync(videoUri);
    }

    @Override
    public void terminatePlayback(final boolean userOriginated, @Nullable final MediaException mediaException) {
        // After stopping, the layout listener is removed only if Create mode with dynamic resizing
        // added one. Shutting down the executor lets callbacks already queued finish, but the
        // executor rejects tasks submitted afterwards.
        mMediaPlayer.stop();

        if (mParentRelativeLayout != null) {
            if (mLayoutChangeListener != null) {
                mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
            }
        }

        mSurface.destroy();
        mCallbackExecutor.shutdown();
    }

    @Override
    public long getCurrentPosition() {
        // Reported in milliseconds by the wrapped player; event contexts read the position through
        // this method.
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionUTC() {
        // UTC positions, encode times and UTC seeks are unsupported, so each throws.
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in AndroidVideoPlayer");
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        throw new UnsupportedOperationException("getCurrentEncodeTimeUTCMillis is not supported in AndroidVideoPlayer");
    }

    @Override
    public long getBufferPosition() {
        return mMediaPlayer.getBufferPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        // Always returns the shared empty statistics constant; nothing is collected.
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public int getBufferPercentage() {
        return mMediaPlayer.getBufferPercentage();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void seekTo(final long milliseconds) {
        // MediaPlayer seeks take an int, so larger values are rejected with
        // IllegalArgumentException: 3,000,000,000 fails, while 2,147,483,647 passes and casts
        // exactly. Negative values are not checked here.
        final long intMaxVal = Integer.MAX_VALUE;
        // The value milliseconds is always supposed to be < the
        // intMaxValue
        Preconditions.checkArgument(milliseconds <= intMaxVal,
                "seek time for AndroidVideoPlayer is out of range");

        // Recorded before the seek so the SEEKING transition can report the target.
        mSeekToPosition = TimeSpan.fromMilliseconds(milliseconds);
        mMediaPlayer.seekTo((int) milliseconds);
    }

    @Override
    public void seekToUTC(long presentationTimeEpochMilliseconds) {
        throw new UnsupportedOperationException("seekToUTC is not supported in AndroidVideoPlayer");
    }

    @Override
    public void seekToUTCEncodeTime(long presentationTimeEpochMilliseconds) {
        throw new UnsupportedOperationException("seekToUTCEncodeTime is not supported in AndroidVideoPlayer");
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        // Create mode takes the surface permit first, blocking until it is free, so a second
        // Create waits for the earlier surface's onCreated. An interrupt is only logged, and the
        // code goes on without the permit. Attach mode hands the caller's surface to the player
        // and takes no permit.
        Preconditions.checkNotNull(videoRenderingSettings, "settings");

        switch(videoRenderingSettings.getSurfaceHandlingMode()) {
            case Create:
                try {
                    mSurfaceSemaphore.acquire();
                } catch (final InterruptedException e) {
                    DLog.exceptionf(e);
                }
                mParentRelativeLayout = videoRenderingSettings.getParentView();

                // With dynamic resizing, zoom calculations use the parent layout instead of the
                // screen, and parent size changes resize the surface.
                if (mIsDynamicVideoSurfaceResizeEnabled) {
                    mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
                    mLayoutChangeListener = new LayoutChangeListener();
                    mParentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
                }

                // The parent kept above is also used by terminatePlayback to remove the layout
                // listener.
                mSurface.createAsync(mParentRelativeLayout, mSurfaceCreationListener, videoRenderingSettings.isMediaOverlay());
                break;
            case Attach:
                mMediaPlayer.setSurface(videoRenderingSettings.getSurface());
                break;
            default:
                // An unhandled surface mode fails loudly rather than leaving the player without a
                // surface.
                throw new IllegalStateException(String.format(
                        "Please handle new surface handling mode %s", videoRenderingSettings.getSurfaceHandlingMode().name()));
        }
    }

    /**
     * The method calculates the surface size and position based on the given zoom level and video resolution.
     */
    private void applyVideoDimensions() {
        // Outside playback states this does nothing, so a zoom set before preparation waits for
        // PREPARED or a size callback. The size comes from the player, not from mVideoConfig, and
        // mRegion is left unchanged.
        if (mMediaPlayer.getState().isPlayback()) {
            final int videoWidth = mMediaPlayer.getVideoWidth();
            final int videoHeight = mMediaPlayer.getVideoHeight();
            DLog.logf("MediaPlayer content width=%d height=%d", videoWidth, videoHeight);

            mZoomCalculator.setVideoResolution(new VideoResolution(videoWidth, videoHeight));
            final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mZoomLevel);

            final int width = videoRegion.getWidth();
            final int height = videoRegion.getHeight();
            DLog.logf("MediaPlayer zoomed to width=%d height=%d", width, height);

            mSurface.setDimensions(width, height);
        }
    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only size matters: moving from bounds 0,0,1280,720 to 100,0,1380,720 keeps width
            // 1280 and height 720, so no resize happens.
            final int newSurfaceWidth = v.getWidth();
            final int newSurfaceHeight = v.getHeight();

            final int oldSurfaceWidth = oldRight - oldLeft;
            final int oldSurfaceHeight = oldBottom - oldTop;
            if (newSurfaceWidth != oldSurfaceWidth || newSurfaceHeight != oldSurfaceHeight) {
                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface.", newSurfaceWidth, newSurfaceHeight);
                applyVideoDimensions();
            }
        }
    }
}
