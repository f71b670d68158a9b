/*
 * Drives VisualOn playback through the native layer and renders it into an Android SurfaceView.
 * The caller must call initialize, then configureCodecs, then configureOutputDisplay.
 * configureCodecs stores the audio and video configs, and configureOutputDisplay reads them once
 * the surface exists, so calling it first fails on the null configs. The video region and zoom
 * level are shared by the zoom, layout-change and absolute-region paths, each of which overwrites
 * them. One performance-data object is shared between the timer thread and callers of
 * getRendererPerformanceData under a single lock. dispose cancels the timer, tears down the base,
 * detaches the layout listener and destroys the surface.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.PlaybackPerformanceConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativePlaybackStatus;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/*
 * A renderer that uses VisualOn to decode media and internally sync the playback. This renderer uses a SurfaceView
 * for rendering.
 */
public final class VisualOnRenderer extends NativeRendererBase {
    /*
     * Maximum duration (in milliseconds) we wait for the surface creation to finish.
     */
    private static final int SURFACE_CREATION_TIMEOUT_MILLIS = 10000;

    /**
     * The amount of time, in milliseconds, to wait before starting the performance timer.
     */
    private static final int PERF_DATA_TIMER_START_DELAY_IN_MILLIS = 100;

    /**
     * The same object the base receives as its native interface, kept with its concrete type for
     * the VisualOn-only calls (DRM, renderer setup, speed, performance sampling).
     */
    private final VisualOnRendererJni mRendererJni;

    /**
     * Passed through to the native renderer when it is configured.
     */
    private final VisualOnRendererType mRendererType;
    private final AndroidVideoSurface mVideoSurface;
    private final PlaybackPerformanceConfig mPlaybackPerformanceConfiguration;
    /**
     * Runs the periodic performance sampling task; dispose cancels it, and a cancelled Timer
     * cannot schedule new tasks.
     */
    private final Timer mTimer;
    /**
     * Read once at construction; when true, configureOutputDisplay makes the zoom calculator
     * measure the parent layout and registers the layout listener.
     */
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;
    /**
     * Measures time since the last forced performance refresh; it is started once a surface
     * exists, restarted on each refresh and reset in dispose.
     */
    private final Stopwatch mStatisticsUpdateWatch = Stopwatch.createUnstarted(Tickers.androidTicker());
    /**
     * Threshold, compared in whole seconds, after which getRendererPerformanceData pulls fresh
     * data from the native layer.
     */
    private final TimeSpan mRendererStatisticsUpdateInterval;

    /**
     * Last zoom level applied; the layout listener reuses it to recompute the region when the
     * parent is resized.
     */
    private PlaybackZoomLevel mCurrentZoomLevel;
    /**
     * Region most recently applied and returned by getVideoRegion; starts as the full-screen
     * region so it is non-null before any surface is set up.
     */
    private VideoRegion mVideoRegion;
    private RelativeLayout mParentRelativeLayout;
    /**
     * Only assigned when dynamic resizing is enabled, which is why dispose null-checks it before
     * removal.
     */
    private LayoutChangeListener mLayoutChangeListener;
    private SurfaceView mSurfaceView;
    /**
     * These three are written by configureCodecs and only read later by configureOutputDisplay,
     * where the native renderer is configured together with the surface.
     */
    private VideoConfig mStoredVideoConfig;
    private AudioConfig mStoredAudioConfig;
    private boolean mStoredIsEncrypted;
    /**
     * Guards the performance data object, which the timer thread fills and callers read.
     */
    private final Object mPerformanceDataLock = new Object();
    /**
     * One instance filled in place by the native layer; callers get it wrapped in a new
     * RendererPerformanceData.
     */
    private MutableRendererPerformanceData mRendererPerformanceData = new MutableRendererPerformanceData();

    /**
     * Injection entry point that builds the default collaborators from the shared media context
     * and the singleton configs.
     */
    @Inject
    public VisualOnRenderer(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                            @Nonnull final VisualOnRendererType rendererType,
                            @Nonnull final FileSystem fileSystem,
                            @Nonnull final PlaybackNativeLibrariesLoader nativeLibraryLoader) {
        // Delegates so that every collaborator passes through one constructor.
        this(
                mediaSystemSharedContext.getExecutorService(),
                PlaybackConfig.INSTANCE,
                PlaybackPerformanceConfig.INSTANCE,
                new AndroidVideoSurface(mediaSystemSharedContext.getAppContext()),
                new VideoRegionInterpolator(),
                new ZoomCalculator(mediaSystemSharedContext.getDeviceConfiguration()),
                new VisualOnRendererJni(mediaSystemSharedContext.getAppContext(), mediaSystemSharedContext.getDeviceConfiguration(), fileSystem, nativeLibraryLoader),
                rendererType,
                new Timer(),
                MediaDefaultConfiguration.getInstance());
    }

    /**
     * Package-private constructor taking each collaborator directly, so any of them can be
     * substituted.
     */
    VisualOnRenderer(final ExecutorService executorService,
                     final PlaybackConfig playbackConfig,
                     final PlaybackPerformanceConfig playbackPerformanceConfig,
                     final AndroidVideoSurface videoSurface,
                     final VideoRegionInterpolator videoRegionInterpolator,
                     final ZoomCalculator zoomCalculator,
                     final VisualOnRendererJni rendererJni,
                     final VisualOnRendererType rendererType,
                     final Timer timer,
                     @Nonnull final MediaDefaultConfiguration configuration) {
        // Must run first: mZoomCalculator, used below, is a base-class field assigned here.
        super(executorService,
                playbackConfig,
                videoRegionInterpolator,
                zoomCalculator,
                rendererJni,
                configuration);

        mVideoSurface = videoSurface;
        mRendererType = rendererType;
        mRendererJni = rendererJni;
        mPlaybackPerformanceConfiguration = playbackPerformanceConfig;
        mTimer = timer;

        // query the config for stats configuration
        mRendererStatisticsUpdateInterval = playbackConfig.getRendererUpdateStatisticsInterval();
        mIsDynamicVideoSurfaceResizeEnabled = configuration.isDynamicVideoSurfaceResizeEnabled();

        // The default is NATIVE until configureOutputDisplay or setZoomLevel applies the requested
        // level.
        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
    }

    /**
     * Initializes the native VisualOn layer before the base initialization and always returns 1.
     */
    @Override
    public int initialize(@Nonnull final String cookie, @Nonnull final String cdn, final boolean forceStubConfigLoad) throws PlaybackException {
        mRendererJni.initialize();

        super.initialize(0, 0, cookie, cdn, forceStubConfigLoad);

        return 1;
    }

    /**
     * Sets up stream handlers and DRM now, but defers native renderer setup until the surface
     * exists; always returns 1.
     */
    @Override
    public int configureCodecs(@Nonnull final VideoConfig videoConfig, @Nonnull final AudioConfig audioConfig, final boolean isEncrypted) throws PlaybackException {

        super.configureStreamHandlers(videoConfig, audioConfig);

        mRendererJni.configureDrm();

        mStoredAudioConfig = audioConfig;
        mStoredVideoConfig = videoConfig;
        mStoredIsEncrypted = isEncrypted;

        return 1;
    }

    /**
     * Blocks the calling thread until the surface callback fires or 10000 ms pass, then configures
     * the native renderer on that surface and starts performance sampling.
     */
    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {

        // Count of one, released by either callback, so the waiting thread wakes as soon as the
        // surface is created or destroyed.
        final CountDownLatch surfaceCreationLatch = new CountDownLatch(1);
        // Carries the view from the callback thread to the waiting thread; it stays null unless a
        // valid surface arrives.
        final AtomicReference<SurfaceView> surfaceViewReference = new AtomicReference<SurfaceView>(null);

        // Listener for surface creation/destruction
        final AndroidVideoSurface.CreationListener creationListener = new AndroidVideoSurface.CreationListener() {
            @Override
            public void onCreated(final SurfaceHolder holder) {
                final SurfaceView createdSurfaceView = mVideoSurface.getSurfaceView();

                // Only a created surface view with a valid surface is handed over
                if (createdSurfaceView != null && createdSurfaceView.getHolder().getSurface().isValid()) {
                    final int systemUiVisibilityFlags = videoRenderingSettings.getSystemUIFlags();
                    //only set ui visibility if we are valid value otherwise this can cause
                    //problems on certain devices.
                    if (systemUiVisibilityFlags >= 0) {
                        createdSurfaceView.setSystemUiVisibility(systemUiVisibilityFlags);
                    }
                    // Set only in the valid case; otherwise the reference stays null and the
                    // caller raises the null-surface error.
                    surfaceViewReference.set(createdSurfaceView);
                }

                // Counted down even for an invalid surface, so the caller fails at once instead of
                // waiting out the full timeout.
                surfaceCreationLatch.countDown();
            }

            @Override
            public void onDestroyed(final SurfaceHolder holder) {
                // A surface destroyed before the wait ends is reported as null rather than handing
                // over a dead view.
                surfaceViewReference.set(null);
                surfaceCreationLatch.countDown();
            }
        };

        // Request surface creation from the renderer
        // Ensure we start monitorring layout changes.

        mParentRelativeLayout = videoRenderingSettings.getParentView();

        // With the override, the zoom calculator measures the parent view instead of the screen,
        // and the listener keeps the surface sized to it.
        if (mIsDynamicVideoSurfaceResizeEnabled) {
            mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
            mLayoutChangeListener = new LayoutChangeListener();
            mParentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
        }

        final boolean isMediaOverlay = videoRenderingSettings.isMediaOverlay();

        mVideoSurface.createAsync(videoRenderingSettings.getParentView(), creationListener, isMediaOverlay);

        // Wait for surface creation
        try {
            // await returns false when the 10000 ms timeout passes with the latch still at one.
            if (!surfaceCreationLatch.await(SURFACE_CREATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT, "Create android SurfaceView time out");
            }
        } catch (final InterruptedException e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Create android SurfaceView was interrupted");
        }

        // If both callbacks fired, the last value written wins.
        mSurfaceView = surfaceViewReference.get();

        if (mSurfaceView == null) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE, "Unable to create android SurfaceView. " +
                    "This can be caused by the view inflation failure (out of memory) or when the user terminates the " +
                    "playback before the surface creation finished.");
        }

        // The forced-refresh interval in getRendererPerformanceData counts from this point.
        mStatisticsUpdateWatch.start();

        // Both FourCC codes are mapped to the integer codec identifiers the native renderer
        // expects.
        int nativeAudioCodecType = NativeCodecTypes.valueOf(mStoredAudioConfig.getFourCC());
        int nativeVideoCodecType = NativeCodecTypes.valueOf(mStoredVideoConfig.getFourCC());


        // Set player window and run
        mRendererJni.configureRenderer(
                nativeVideoCodecType,
                nativeAudioCodecType,
                mStoredAudioConfig.getSampleRate(),
                mStoredAudioConfig.getChannels(),
                mStoredAudioConfig.getBitRate(),
                mStoredIsEncrypted,
                mSurfaceView,
                mRendererType);


        /*
         * The timer needs to be [scheduled] after the [VisualOnRendererJni] has been configured.
         *
         * Calls to [mRendererJni.getPerformanceData] are only valid after the renderer has been configured.
         */
        final TimerTask perfDataTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Holding the lock during the native call means getRendererPerformanceData never
                // wraps a half-filled sample.
                synchronized (mPerformanceDataLock) {
                    mRendererJni.getPerformanceData(mRendererPerformanceData);
                    final RendererPerformanceEventListener listener = getPerformanceListener();
                    // Listeners hear only about samples flagged as low performance, and only if
                    // one is registered.
                    if (listener != null && mRendererPerformanceData.isLowPerformanceDetected()) {
                        // These reports carry an empty buffer-statistics list, unlike
                        // getRendererPerformanceData.
                        listener.onLowPerformanceReported(new RendererPerformanceData(mRendererPerformanceData, ImmutableList.of()));
                    }
                }
            }
        };

        /*
         * The sampling frequency must be greater than zero, since the timer does not accept a non-positive period.
         */
        mTimer.schedule(perfDataTimerTask,
                PERF_DATA_TIMER_START_DELAY_IN_MILLIS,
                mPlaybackPerformanceConfiguration.getPerformanceSamplingFrequency().getTotalMilliseconds());

        // The zoom level is stored so later layout changes recompute the region for the same
        // level.
        VideoRegion area = mZoomCalculator.getVideoRegion(videoRenderingSettings.getPlaybackZoomLevel());
        mCurrentZoomLevel = videoRenderingSettings.getPlaybackZoomLevel();
        resizeVideoSurfaceToVideoRegion(area);
    }

    /**
     * Records the region, then sizes the surface; only width and height are passed, unlike
     * setVideoRegion, which hands over the whole region.
     */
    private void resizeVideoSurfaceToVideoRegion(@Nonnull final VideoRegion videoRegion) {
        mVideoRegion = Preconditions.checkNotNull(videoRegion, "region");
        mVideoSurface.setDimensions(videoRegion.getWidth(), videoRegion.getHeight());

        DLog.logf("Resized video surface to video region: %s", mVideoRegion.toString());
    }

    /**
     * The region is computed before the zoom level is stored, so if the calculation throws, the
     * previous level stays current.
     */
    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel, final boolean reset) throws PlaybackException {
        DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.getZoomLevel(), zoomLevel.getZoomRatio());
        resizeVideoSurfaceToVideoRegion(mZoomCalculator.getVideoRegion(zoomLevel));
        mCurrentZoomLevel = zoomLevel;
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // Only speeds from 0.5 to 2.0 are accepted.
        Preconditions.checkArgument(playbackSpeed >= 0.5f && playbackSpeed <= 2.0, "Playback speed for VisualOn renderer must be within [0.5 - 2.0].");
        // Example: 1.5 passes to the native layer unchanged, while 0.25 or 2.5 throws
        // IllegalArgumentException before any native call.
        mRendererJni.setPlaybackSpeed(playbackSpeed);
    }

    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        // Example: with a 5 second interval, 5.9 s elapsed reads as 5 whole seconds and is not
        // greater, so cached data is returned; at 6 s the data is refreshed.
        synchronized (mPerformanceDataLock) {
            final boolean forceUpdatePerformanceData = mStatisticsUpdateWatch.elapsed(TimeUnit.SECONDS) >
                    mRendererStatisticsUpdateInterval.getTotalSeconds();

            if (forceUpdatePerformanceData) {
                // Reset zeroes and stops the stopwatch, so start is needed to begin the next
                // interval.
                mStatisticsUpdateWatch.reset();
                mRendererJni.getPerformanceData(mRendererPerformanceData);
                mStatisticsUpdateWatch.start();
            }

            // Without a refresh, this returns the latest sample, which the timer task may have
            // filled.
            return new RendererPerformanceData(mRendererPerformanceData, getRendererBufferStats());
        }
    }

    /**
     * The timer is cancelled first so no new sampling task calls the native layer during teardown;
     * a task already running still finishes.
     */
    @Override
    public void dispose(final boolean shouldKeepThreadAlive) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        super.dispose(false);

        if (mParentRelativeLayout != null && mLayoutChangeListener != null) {
            mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }

        mSurfaceView = null;
        mVideoSurface.destroy();
        // Zeroes and stops the stopwatch.
        mStatisticsUpdateWatch.reset();
    }

    /**
     * With errorCheck false the native status is not queried at all.
     */
    @Override
    public void checkRendererError(final boolean errorCheck) throws MediaException {
        if (!errorCheck) {
            return;
        }

        final int errorCode = mPlaybackStatus.checkRendererError();
        if (errorCode != NativePlaybackStatus.NATIVE_STATUS_OK) {
            throw new VisualOnRendererException("Error returned on NativePlaybackStatus", errorCode);
        }
    }

    /**
     * Applies an absolute region, bypassing the zoom calculator; the stored zoom level is
     * untouched, so a later parent resize replaces this region with the zoom-derived one.
     */
    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        mVideoRegion = Preconditions.checkNotNull(videoRegion, "videoRegion");
        mVideoSurface.setVideoRegion(videoRegion);

        DLog.logf("Resized video surface to absolute video region: %s", mVideoRegion.toString());
    }

    @Nonnull
    @Override
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public void setHdrStatus(final boolean hdrEnabled) { /* Not supported by this renderer. */ }

    /**
     * Listener for layout changed on the parent view.
     * When a layout change is triggered, the child player view is recalculated and adjusted for.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        /**
         * Only a change in size triggers a resize; a pure move is ignored.
         */
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right,
                                   final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                                   final int oldBottom) {
            // Example: old bounds 0..1280 by 0..720 and a new 1920x1080 view trigger a resize, but
            // moving to left 100, right 1380 keeps width 1280 and does nothing.
            final int currentWidth = v.getWidth();
            final int currentHeight = v.getHeight();
            if (currentWidth != (oldRight - oldLeft) || currentHeight != (oldBottom - oldTop)) {

                // Recomputed from the current zoom level, which, when dynamic resizing is on,
                // reflects the new parent size.
                VideoRegion newVideoRegion = mZoomCalculator.getVideoRegion(mCurrentZoomLevel);

                DLog.logf("Video surface parent layout size changed to (w=%s h=%s),"
                                + " Resizing video surface to (w=%s h=%s).",
                        currentWidth,
                        currentHeight,
                        newVideoRegion.getWidth(),
                        newVideoRegion.getHeight());

                resizeVideoSurfaceToVideoRegion(newVideoRegion);
            }
        }
    }
}
