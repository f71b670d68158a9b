package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorListener;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.core.PlaybackIdentity;
import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.playbackclient.trickplay.TrickplayConfig;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin.TrickplayLoadingResponse;
import com.amazon.avod.playbackclient.trickplay.internal.TrickplayEventDataBuilder;
import com.amazon.avod.playbackclient.trickplay.internal.TrickplayEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatchFactory;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.listeners.BasePlaybackStateEventListener;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayController;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayImageLoader;
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Feature designed to manage the download and release of resources associated with the
 * Trickplay feature.
 */
public class PlaybackTrickplayFeature {
    private static final String STREAMING_SUB_DIR = "streaming-plugins/%s";
    /**
     * Measures from playback start to download completion; the elapsed time is reported when no
     * trickplay index is returned.
     */
    private final Stopwatch mTrickplayFetchTimer = Stopwatch.createUnstarted(Tickers.androidTicker());

    private VideoPlayer mVideoPlayer;
    private final TrickplayConfig mTrickplayConfig;
    private final TrickplayEventReporter mEventReporter;
    private final NetworkConnectionManager mConnectionManager;
    private final DownloadService mDownloadService;
    private MetricEventReporter mQosReporter;
    private boolean mIsImageDownloadEnabled;

    private TrickplayIndex mTrickplayIndex;
    // This handles the thumb-scrubbing functions during seek operations.
    private TrickplaySeekThumbHandler mSeekThumbHandler;
    private PlaybackControllerContext mPlaybackControllerContext;

    /**ContentFetcherPlugin executor that handles downloading and receiving the Trickplay data. */
    private ContentFetcherPluginExecutor mContentFetcherPluginExecutor;
    // Listens to that executor; removed from it by reset().
    private ContentFetcherPluginExecutorListener mContentFetcherPluginListener;
    // The content fetcher plugin context.
    private ContentFetcherPluginContext mContentFetcherPluginContext;
    // Trickplay-specific plugin.
    private TrickplayPlugin mTrickplayPlugin;
    /**
     * Set by the onStart listener and read by reset() to decide whether a controller exists.
     */
    private boolean mHasPlaybackStarted;
    private Context mContext;

    private TrickplayController mTrickplayController;
    private TrickplayImageLoader.ImageLoaderListener mTrickplayImageLoaderListener;

    private PlaybackEventDispatch mPlaybackEventDispatch;
    /**
     * Read from main-thread posts and from download callbacks; once set by destroy(), pending
     * setup, playback start and seek requests become no-ops.
     */
    private AtomicBoolean mIsFeatureDestroyed = new AtomicBoolean();

    //  Sets mHasPlaybackStarted and sets up trickplay once playback starts.
    private final PlaybackStateEventListener mPlaybackStartListener = new BasePlaybackStateEventListener() {
        @Override
        public void onStart(PlaybackEventContext playbackEventContext) {
            mHasPlaybackStarted = true;
            onPlaybackStarting();
        }
    };

    /**
     * Constructor that allows for dependency injection.
     */
    PlaybackTrickplayFeature(@Nonnull final Context context,
                             @Nonnull final TrickplayConfig trickplayConfig,
                             @Nonnull final NetworkConnectionManager connectionManager,
                             @Nonnull final TrickplayEventReporter eventReporter) {
        mContext = context;
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mTrickplayConfig = Preconditions.checkNotNull(trickplayConfig, "trickplayConfig");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");

        mDownloadService = MediaSystem.getInstance().getDownloadService();
    }

    /**
     * Creates the feature with the default config, connection manager and event reporter.
     * @param context - android context
     */
    public PlaybackTrickplayFeature(@Nonnull final Context context) {
        this(context,
                TrickplayConfig.getInstance(),
                NetworkConnectionManager.getInstance(),
                new TrickplayEventReporter(new TrickplayEventDataBuilder()));
    }

    /**
     * Sets the listener that is notified when a new image is available.
     *
     * Note that the imageLoader listener must remain valid until {@link #destroy} is called on this
     * feature.
     *
     * @param trickplayImageLoaderListener responds to a new image being available for display.
     */
    public void initialize(@Nullable final TrickplayImageLoader.ImageLoaderListener trickplayImageLoaderListener) {
        // Read when playback starts, so it must be set before onStart to reach the controller;
        // null is passed on as is.
        mTrickplayImageLoaderListener = trickplayImageLoaderListener;
    }

    /**
     * Call when the activity is ready to start playback.
     * @param videoPresentation presentation form which reporters are obtained.
     */
    public void prepareForPlayback(@Nonnull final VideoPresentation videoPresentation) {
        // Set up on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The post may run after destroy() has been called, so setup is skipped once the
            // feature is destroyed.
            if (mIsFeatureDestroyed.get()) {
                return;
            }

            mQosReporter = new MetricEventReporter.Factory().createMetricEventReporter(videoPresentation.getReporter());

            final VideoSpecification videoSpecification = videoPresentation.getSpecification();
            final PlaybackEventReporter playbackEventReporter = videoPresentation.getReporter();
            // Plugin data is kept per title; a title id of T1 gives <general file
            // dir>/streaming-plugins/T1.
            final File persistentContentDir = new File(StorageHelper.getInstance().getGeneralFileDir(),
            String.format(STREAMING_SUB_DIR, videoSpecification.getTitleId()));

            mContentFetcherPluginContext = new ContentFetcherPluginContext(
                    videoSpecification,
                    persistentContentDir,
                    Optional.of(PlaybackIdentity.getInstance().getHouseholdInfo().getCurrentUser().get()),
                    playbackEventReporter,
                    ContentFetcherPluginContext.PluginSessionType.PLAYBACK, true);

            mTrickplayPlugin = new TrickplayPlugin.PluginProvider(mContext, mDownloadService).get();
            // Only initialize the plugin here; the executor starts it once playback starts.
            mTrickplayPlugin.init(mContentFetcherPluginContext);

            mVideoPlayer = videoPresentation.getPlayer();
            mPlaybackControllerContext = new PlaybackControllerContext("Main2");

            mPlaybackEventDispatch = new PlaybackEventDispatchFactory().createAndAttachDispatch(
                    this.mVideoPlayer, this.mPlaybackControllerContext);
            mPlaybackEventDispatch.initialize();
            // Registered only after initialize(); the onStart callback is what builds the
            // controller and starts the plugin executor.
            mPlaybackEventDispatch.addPlaybackStateEventListener(mPlaybackStartListener);

            registerForTrickplayDataIfNeeded();
        });
    }

    /**
     * Runs from the onStart callback and needs mQosReporter, mVideoPlayer, mPlaybackEventDispatch,
     * mContentFetcherPluginContext and mTrickplayPlugin from prepareForPlayback.
     */
    private void onPlaybackStarting() {
        if (mIsFeatureDestroyed.get()) {
            return;
        }

        // mQosReporter is built in prepareForPlayback from the presentation's reporter.
        mEventReporter.bindEventReporter(mQosReporter);

        mSeekThumbHandler = new TrickplaySeekThumbHandler();
        // The same handler instance is used by requestTrickplay, so thumb positions follow the
        // controller's lifecycle.
        mTrickplayController = new TrickplayController(mTrickplayImageLoaderListener, mVideoPlayer, mPlaybackEventDispatch, mSeekThumbHandler);
        mTrickplayController.enable();

        if (isImageDownloadEnabled()) {
            DLog.devf("Starting timer for Trickplay data fetching.");
            // reset() also stops a running watch, so start() cannot throw even if an earlier fetch
            // never completed, and each playback start is timed from zero.
            mTrickplayFetchTimer.reset();
            mTrickplayFetchTimer.start();
        } else {
            return;
        }

        mContentFetcherPluginExecutor = new ContentFetcherPluginExecutorFactory().newPluginExecutor(
                mContentFetcherPluginContext, ImmutableSet.of(mTrickplayPlugin));

        mContentFetcherPluginListener = new ContentFetcherPluginExecutorListener() {
            @Override
            public void onDownloadStart(@Nonnull final ContentFetcherPlugin plugin) {
                DLog.devf("onDownloadStart plugin: %s", plugin);
            }

            @Override
            public void onDownloadComplete(@Nonnull final ContentFetcherPlugin plugin, @Nonnull final TimeSpan timeSpan) {
                DLog.errorf("onDownloadComplete plugin: %s timespan: %s ", plugin, timeSpan);
                // Download callbacks can arrive after destroy(), so the result is dropped.
                if (mIsFeatureDestroyed.get()) {
                    // Nothing to do if we have completely destroyed ourselves.
                    return;
                }
                // Guava's Stopwatch.stop() throws if the watch is not running; it is started only
                // in onPlaybackStarting, and only when image download was enabled.
                final TimeSpan downloadTime = new TimeSpan(mTrickplayFetchTimer.stop());

                final TrickplayLoadingResponse result = ((TrickplayPlugin) plugin).getResult();
                final Optional<TrickplayIndex> trickplayIndex = result.getTrickplayIndex();

                if (!trickplayIndex.isPresent()) {
                    DLog.logf("No trickplay data; images will not be shown");
                    mEventReporter.reportTrickplayUnavailable(result, downloadTime);
                } else {
                    mTrickplayIndex = trickplayIndex.get();
                    // Pass through to the TrickplayController, back on the main thread, unless a
                    // reset() that ran first has dropped it.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (mTrickplayController != null) {
                            mTrickplayController.registerForImageUpdates(mTrickplayIndex);
                        }
                    });
                }
            }
        };
        mContentFetcherPluginExecutor.addPluginListener(mContentFetcherPluginListener);

        // Start image downloading.
        mContentFetcherPluginExecutor.start();
    }

    /**
     * Pass through for seek thumb updates.
     * Updates the playback control context.
     * @param seekPosition - new seek position.
     */
    public void requestTrickplay(long seekPosition) {
        if (mIsFeatureDestroyed.get()) {
            return;
        }
        // Seek requests before playback starts, or after reset(), are ignored because the handler
        // or player is not yet set.
        if (mVideoPlayer != null && mSeekThumbHandler != null) {
            mSeekThumbHandler.updateSeekTimecode(seekPosition);
            // Either the timecode of the closest trickplay image or, without an index or match,
            // the raw seek position.
            final long seekThumbPosition = mSeekThumbHandler.getThumbPositionForScrubbing();
            mPlaybackControllerContext.setThumbPosition(seekThumbPosition);
            mPlaybackControllerContext.notifyProgressChanged();
        }
    }

    /**
     * Determine if the Trickplay images should be downloaded.
     */
    private void registerForTrickplayDataIfNeeded() {
        // We don't have trickplay data for trailers, so we never want to fetch the manifest in that case.
        if (!UrlType.isContent(UrlType.CONTENT)) {
            DLog.logf("Trickplay is not applicable to trailers.");
            return;
        } else if (!mTrickplayConfig.isTrickplayEnabled()) {
            DLog.logf("Trickplay is disabled for all titles from the server.");
            return;
        } else if (!mTrickplayConfig.isTrickplayEnabledOverWAN() && mConnectionManager.getNetworkType() == NetworkType.WAN) {
            DLog.logf("Trickplay is disabled during WAN streaming from the server.");
            return;
        }

        // All systems go!
        mIsImageDownloadEnabled = true;
    }

    /**
     * Reset the PlaybackTrickplayFeature features and data.
     */
    public void reset() {
        // The controller is created only once playback has started, so it is disabled only in that
        // case.
        if (hasPlaybackStarted()) {
            mTrickplayController.disable();
            mTrickplayController = null;
        }

        // Null until playback has started with image download enabled. A run not yet begun is
        // cancelled, and a download in progress no longer reports its result here.
        if (mContentFetcherPluginExecutor != null) {
            mContentFetcherPluginExecutor.removePluginListener(mContentFetcherPluginListener);
            mContentFetcherPluginExecutor.cancel();
            mContentFetcherPluginExecutor = null;
        }

        // Null when the prepareForPlayback post has not run yet.
        if (mPlaybackEventDispatch != null) {
            mPlaybackEventDispatch.removePlaybackStateEventListener(mPlaybackStartListener);
        }
        // Clearing these lets a later onStart set the feature up again.
        mHasPlaybackStarted = false;
        mIsImageDownloadEnabled = false;

        if (mTrickplayPlugin != null) {
            mTrickplayPlugin.clear();
        }

        mVideoPlayer = null;
    }

    /**
     * Use destroy to really clean everything up.
     */
    public void destroy() {
        // Prevent thread issues.
        if (mIsFeatureDestroyed.getAndSet(true)) {
            // Don't allow destroy twice.
            return;
        }

        // Call reset to perform other cleanup.
        reset();
    }

    /**
     * Return the plugin dependencies as a Set.
     *
     * @return A Set containing TrickplayPlugin
     */
    public ImmutableSet<Class<? extends ContentFetcherPlugin>> getPluginDependencies() {
        // The set holds only TrickplayPlugin, matching the single plugin handed to the executor.
        return new ImmutableSet.Builder<Class<? extends ContentFetcherPlugin>>().add(TrickplayPlugin.class).build();
    }

    private boolean isImageDownloadEnabled() {
        return mIsImageDownloadEnabled;
    }

    private boolean hasPlaybackStarted() { return mHasPlaybackStarted; }

    /** Handles the calculations that refine the target seek position, relative to the amounts specified in the Trickplay index.
     * Will save the most-recently calculated position and holds it until requested.
     */
    public static class TrickplaySeekThumbHandler {
        /**
         * Returned by getThumbPositionForScrubbing until the first updateSeekTimecode call.
         */
        private static final long SEEK_TIMECODE_NOT_SET = -1;

        private TrickplayIndex mTrickplayIndex;
        private long mLastSeekTimecode = SEEK_TIMECODE_NOT_SET;

        /**
         * Until this is called, updateSeekTimecode passes seek targets through unchanged.
         */
        public void initialize(@Nonnull final TrickplayIndex trickplayIndex) {
            mTrickplayIndex = Preconditions.checkNotNull(trickplayIndex,
                    "Must supply a way to navigate the trickplay manifest.");
        }

        public long getThumbPositionForScrubbing() {
            return mLastSeekTimecode;
        }

        public void updateSeekTimecode(final long seekTargetTimecode) {
            // With no index, or no closest image, the requested timecode is stored as is, e.g. a
            // seek to 65000 ms stays at 65000 ms; with an index, it snaps to that image's
            // timecode.
            final TrickplayIndex.TrickplayImage nearestTrickplayImage = mTrickplayIndex != null
                                                         ? mTrickplayIndex.findClosestImage(seekTargetTimecode)
                                                         : null;

            mLastSeekTimecode = nearestTrickplayImage != null
                                ? nearestTrickplayImage.getTimecodeMillis() : seekTargetTimecode;
        }
    }
}
