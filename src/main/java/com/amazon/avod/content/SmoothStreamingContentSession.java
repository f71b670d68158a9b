/*
 * Runs one content session for a title: it picks a content URL, downloads and wraps the manifest,
 * selects audio and video streams, builds a shared ContentSessionContext, starts the content
 * accessor and playback protocol, and installs DRM protection headers. Callers must call
 * initialize and then begin, and most getters throw IllegalStateException until begin has built
 * the models they read. For live manifests with a short minimum update period, a self-rescheduling
 * task on a dedicated executor refreshes the manifest, coordinated through a lock around the
 * pending future. begin, refreshManifest and end serialize on one mutex, and end tears down the
 * executors, downloads, content store and event bus.
 */
package com.amazon.avod.content;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.ManifestRefreshEvent;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.StreamingUtils;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeaderWithValidation;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifest;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.manifest.resilience.MalformedManifestEventProxy;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.VideoResolutionFilter;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main session manager for streaming content.
 */
public class SmoothStreamingContentSession implements ContentSession {
    // Public API
    /**
     * Creates a new {@link ContentSession} object.
     */
    public SmoothStreamingContentSession(
            final NetworkHistoryManager networkHistoryManager,
            @Nonnull final ContentManagementEventBus eventBus,
            final ContentAccessorFactory accessorFactory,
            final ManifestAcquirerInterface manifestAcquirer,
            final PsshFragmentAcquirer psshAudioFragmentAcquirer,
            final PsshFragmentAcquirer psshVideoFragmentAcquirer,
            final PlaybackSessionProtocolFactory playbackSessionProtocolFactory,
            final ReadyToWatchFactory readyToWatchFactory,
            final StreamSelector streamSelector,
            final MediaProfiler mediaProfiler,
            final WriterScopedContentStore scopedContentStore,
            final QualityLevelClamperFactory clamperFactory,
            final PlaybackNativeLibrariesLoader libraryLoader,
            final ContentUrlSelectorFactory contentUrlSelectorFactory,
            final ContentUrlSwitchingPolicyFactory contentUrlSwitchingPolicyFactory,
            final PerformanceMonitor performanceMonitor,
            final Heuristics heuristics,
            final SmoothStreamingPlaybackConfig playbackConfig,
            final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final LifecycleProfiler lifecycleProfiler,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final ScheduledExecutorService refreshManifestExecutorService,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer,
            final int appUid,
            @Nonnull final ScheduledExecutorService liveCacheExecutor) {
        // Only the event bus, lifecycle profiler, refresh executor, event reporter, manifest
        // capturer and live-cache executor are null-checked; the other collaborators are stored as
        // given. The session cannot begin until initialize supplies the video specification, URLs
        // and storage path.
        mNetworkHistoryManager = networkHistoryManager;
        mAccessorFactory = accessorFactory;
        mContentEventDispatcher = Preconditions.checkNotNull(eventBus, "eventBus");
        mManifestAcquirer = manifestAcquirer;
        mPsshAudioFragmentAcquirer = psshAudioFragmentAcquirer;
        mPsshVideoFragmentAcquirer = psshVideoFragmentAcquirer;
        mSessionProtocolFactory = playbackSessionProtocolFactory;
        mReadyToWatchFactory = readyToWatchFactory;
        mStreamSelector = streamSelector;
        mProfiler = mediaProfiler;
        mScopedContentStore = scopedContentStore;
        mClamperFactory = clamperFactory;
        mLibraryLoader = libraryLoader;
        // The translator publishes events on the same dispatcher the session posts to; its
        // listener is attached through setListener, and it is started in begin and ended in end.
        mEventTranslator = new SmoothStreamingContentSessionEventTranslator(mContentEventDispatcher);
        mContentUrlSelectorFactory = contentUrlSelectorFactory;
        mContentUrlSwitchingPolicyFactory = contentUrlSwitchingPolicyFactory;
        mPerformanceMonitor = performanceMonitor;
        mHeuristics = heuristics;
        mConfig = playbackConfig;
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = liveWindowDuration;
        mRefreshManifestExecutorService = Preconditions.checkNotNull(
                refreshManifestExecutorService, "refreshManifestExecutorService");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mAppUid = appUid;
        mRefreshableManifestConfig = RefreshableManifestConfig.getInstance();
        // A random UUID per instance identifies this session to the manifest acquirer and to the
        // live PSSH fragment fetches.
        this.mContentSessionUUID = UUID.randomUUID().toString();
        // Multiplier applied to the minimum update period when a refresh fails with
        // LIVE_STALE_MANIFEST; it is read once here and kept for the life of the session.
        this.mManifestDownloadFactor = RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance()
                .getManifestReDownloadFactor();

        mMalformedManifestEventProxy = new MalformedManifestEventProxy(mContentEventDispatcher, mConfig);
        // Body of each scheduled live refresh, run on mRefreshManifestExecutorService. It does not
        // take mStartStopMutex, so it relies on the volatile mIsShutdown flag and on
        // mRefreshTaskLock rather than on the session mutex.
        this.mRefreshManifestRunnable = new Runnable() {

            @Override
            public void run() {
                // end sets mIsShutdown after cancelling the pending future and shutting down the
                // executor, so a task that is already running stops here instead of scheduling
                // more work.
                if (mIsShutdown) {
                    DLog.warnf("Not scheduling manifest refresh as ContentSession has been shutdown");
                    return;
                }
                // acquireManifest schedules the first refresh before
                // acquireManifestAndInitializeModels assigns mManifest, so a zero-delay task can
                // land here; it then retries after the configured retry delay, 1000 ms by default.
                if (SmoothStreamingContentSession.this.mManifest == null) {
                    DLog.warnf("Cannot refresh a 'null' manifest.");
                    rescheduleManifestRefresh(mRefreshableManifestConfig.getRetriableTaskDelayInMillis());
                    return;
                }
                try {
                    /*
                     * when this task is running, manifest refresh future should
                     * be set to null, which allows another future of the same
                     * task to be scheduled while this task is refreshing
                     * manifest. This way, we can schedule another manifest refresh as
                     * soon as practical to catch up with the live boundary;
                     * otherwise, this task may extend another refresh period,
                     * which delays the next manifest refresh.
                     */
                    cleanRefreshTask();
                    // acquireManifest(true) both downloads the new manifest and, because the
                    // future was just cleared, schedules the next refresh from the minimum update
                    // period minus download latency. The validator is null for sessions where
                    // shouldValidateManifest was false.
                    SmoothStreamingContentSession.this.mManifest.refresh(
                            acquireManifest(true),
                            mRefresableManifestValidator,
                            true,
                            mContentUrlSelector.getCurrentContentUrl()
                    );
                    DLog.devf("manifest refreshed");
                    // Advances the player timeline by the wall-clock time since the previous
                    // refresh and posts it.
                    postManifestRefreshEvent();
                } catch (RefreshableManifestValidator.InvalidManifestRefreshOperationException invalidManifestRefreshOperationException) {
                    handleInvalidManifestRefreshOperationException(invalidManifestRefreshOperationException);
                } catch (ContentException contentException) {
                    DLog.warnf("manifest refresh exception %s", contentException.getMessage());
                    // Only RETRY_STOP is classified as retriable; it also marks the session as
                    // restarting and keeps the refresh cadence at one full minimum update period.
                    // Every error code, retriable or not, has already been uploaded through the
                    // manifest capturer at this point.
                    if (ErrorType.FATAL_ERROR != handleContentExceptionErrorCodes(contentException)) {
                        scheduleManifestRefreshIfNecessary(SmoothStreamingContentSession.this.mManifest, true,
                                SmoothStreamingContentSession.this.mManifest.getMinimumUpdatePeriod().getTotalMilliseconds());
                    }
                    // LIVE_STALE_MANIFEST is classified as fatal above, so this is its only
                    // reschedule: with a 2000 ms period and a factor of 1.5 the delay is 3000 ms.
                    // scheduleManifestRefresh keeps any pending task whose remaining delay is
                    // shorter or equal.
                    if (ContentException.ContentError.LIVE_STALE_MANIFEST.equals((contentException.getErrorCode()))) {
                        DLog.logf("refresh manifest with last load latency %d",
                                (long) (SmoothStreamingContentSession.this.mManifest.getMinimumUpdatePeriod()
                                        .getTotalMilliseconds() * mManifestDownloadFactor));
                        scheduleManifestRefreshIfNecessary(SmoothStreamingContentSession.this.mManifest, true,
                                (long) (SmoothStreamingContentSession.this.mManifest.getMinimumUpdatePeriod()
                                        .getTotalMilliseconds() * mManifestDownloadFactor));
                    }
                }
            }
        };
        this.mLiveCacheExecutor = Preconditions.checkNotNull(liveCacheExecutor, "liveCacheExecutor");

        // Without heuristics the static QoeConfig instance supplies the QoE settings. The
        // evaluator is built once here and started by begin and again by
        // notifyPlayerBindStateChange.
        final QoeConfigInterface qoeConfig = mHeuristics == null ? QoeConfig.INSTANCE : mHeuristics.getQoeConfig();
        this.mQoeEvaluator = QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(mContentEventDispatcher, qoeConfig);

        mClientStreamPreferences = ClientStreamPreferences.getInstance();
    }

    /**
     * Must run before begin: begin, acquireManifest and selectStreams read these fields without
     * null checks, apart from the Preconditions check on the URLs in begin. drmScheme is required;
     * contentUrlSetId may be null and is only forwarded to the URL selector factory.
     */
    public void initialize(final VideoSpecification videoSpec, final ContentSessionType sessionType,
            final AudioVideoUrls audioVideoUrls, final File storagePath, @Nonnull final DrmScheme drmScheme,
            @Nullable final String contentUrlSetId) {
        mVideoSpecification = videoSpec;
        mStoragePath = storagePath;
        mSessionType = sessionType;
        mAudioVideoUrls = audioVideoUrls;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        this.mContentUrlSetId = contentUrlSetId;

        // A refresh validator is created only for live streams with at least one content URL;
        // otherwise it stays null and is passed as null to every manifest refresh.
        this.mRefresableManifestValidator = shouldValidateManifest() ? new RefreshableManifestValidator(
                mPlaybackEventReporter, mContentEventDispatcher, mVideoSpecification) : null;
    }

    private boolean shouldValidateManifest() {
        return !mAudioVideoUrls.getContentUrls().isEmpty() && mVideoSpecification.isLiveStream();
    }

    @Override
    public void setListener(final ContentSessionEventListener listener) {
        this.mEventTranslator.setListener(listener);
    }

    @Override
    public void begin() throws MediaException {
        // Returns quietly while already active, and permanently after end: mIsCancelled is never
        // cleared, so one session object cannot be started a second time.
        synchronized (this.mStartStopMutex) {
            if (mIsCancelled || mIsActive) {
                return;
            }
            mProfiler.start(ProfilerTags.BEGIN);
            mProfiler.start(ProfilerTags.BEGIN_LOADLIBRARIES);
            // A native-library failure is thrown before the try block, so it bypasses
            // handleContentException: no fatal event is posted and end is not called.
            if (!mLibraryLoader.waitForInitialization()) {
                throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                        "Failed to load the playback native libraries!");
            }
            mProfiler.stop(ProfilerTags.BEGIN_LOADLIBRARIES);
            mEventTranslator.begin();
            mMalformedManifestEventProxy.begin();
            try {
                Preconditions.checkNotNull(mAudioVideoUrls, "cannot have a null AudioVideoUrls.");
                // Live sessions ask the URL selector to retry content URLs indefinitely; all other
                // sessions pass false.
                final boolean shouldRetryContentUrlsIndefinitely = mVideoSpecification.isLiveStream();
                mContentUrlSelector = mContentUrlSelectorFactory.newContentUrlSelector(mAudioVideoUrls,
                        mContentEventDispatcher, shouldRetryContentUrlsIndefinitely, mContentUrlSetId);
                // The manifest switching policy governs URL failover while the manifest is
                // fetched; initializeModels swaps in the fragment policy once models exist.
                mContentUrlSelector.setContentUrlSwitchingPolicy(
                        mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());
                DLog.logf("Starting ContentSession for %s using url %s, session type %s", mVideoSpecification,
                        mContentUrlSelector.getCurrentContentUrl(), mSessionType);
                mQoeEvaluator.begin(
                        mContentUrlSelector, mVideoSpecification, mHeuristics, mNetworkHistoryManager, mSessionType);
                mPlayableContent = PlayableContent.newPlayableContent(mVideoSpecification);

                // The branches differ in order only: with the manifest content store enabled, the
                // store is made writable and the manifest fetched before the store begins, so the
                // store receives the newly built context. Otherwise the store begins first, and on
                // a first begin mContext is still null when it is passed.
                if (mConfig.shouldUseManifestContentStore()) {
                    mScopedContentStore.setIsWritable(true);
                    acquireManifestAndInitializeModels();
                    mScopedContentStore.begin(mPlayableContent, mSessionType, mContentEventDispatcher, mContext);
                } else {
                    mScopedContentStore.begin(mPlayableContent, mSessionType, mContentEventDispatcher, mContext);
                    acquireManifestAndInitializeModels();
                }
                // startDownloader needs mContext and mAccessor, both created by initializeModels
                // inside the acquisition step above.
                startDownloader();
                // Only LIVE_CACHE sessions start the ticker, which keeps pushing live-point
                // updates to the accessor until a player binds.
                if (mContext.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    startLiveCacheTicker();
                }
                // Protection headers are fetched using the start fragment indexes set by
                // initializeModels, so this must follow model initialization.
                setProtectionHeader();
                // The first timeline event uses the offset from availability start computed when
                // the manifest was wrapped; it bypasses postManifestRefreshEvent, so
                // mLastManifestRefreshTimeInMillis keeps its acquisition timestamp.
                mContentEventDispatcher.postEvent(
                        new ManifestRefreshEvent(mContext.getContent(), mContext.getSessionType(),
                                TimeSpan.fromMilliseconds(mPlayerTimelineMillis)));
                // Set last, so initializeModels during this call saw mIsActive false and created a
                // fresh accessor and protocol.
                mIsActive = true;
            } catch (final ContentException exception) {
                // Fatal errors end the session and are rethrown; a RETRY_STOP error is swallowed,
                // leaving mIsActive false and isRestarting true.
                handleContentException(exception);
            } finally {
                mProfiler.stop(ProfilerTags.BEGIN);
            }
        }
    }

    /**
     * Runs on mLiveCacheExecutor: each pass reports the context's current media window end to the
     * accessor and then sleeps one configured interval. The loop exits when the context state
     * reports that a player is bound, or when shutdownNow in end interrupts the sleep.
     */
    private void startLiveCacheTicker() {
        final long tickerIntervalMillis = mConfig.getLiveCacheTickerInterval()
                .getTotalMilliseconds();
        mLiveCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (!mContext.getState().isBoundToPlayer()) {
                    try {
                        mAccessor.notifyLivePointUpdated(mContext.getState().getMediaTimeWindowEndNanos());
                        Thread.sleep(tickerIntervalMillis);
                    } catch (final InterruptedException e) {
                        DLog.warnf("LiveCache ticker interrupted: %s", e);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void refreshManifest() throws MediaException {
        // Only an active, uncancelled session refreshes; a call before begin completes or after
        // end does nothing. Unlike the scheduled refresh, this path tears down and rebuilds the
        // models while holding the session mutex.
        synchronized (mStartStopMutex) {
            if (mIsCancelled || !mIsActive) {
                return;
            }

            mProfiler.start(ProfilerTags.REFRESH_MANIFEST);
            try {
                // Stop the protocol and clean up our current streams
                mProtocol.stop();
                // The accessor is stopped before the manifest changes; initializeModels reuses
                // this same instance because mIsActive is true, and startDownloader below restarts
                // it.
                mAccessor.stop(true);
                // Failover during the manifest fetch again follows the manifest policy;
                // initializeModels restores the fragment policy afterwards.
                mContentUrlSelector.setContentUrlSwitchingPolicy(
                        mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());
                DLog.logf("Refreshing ContentSession for %s using url %s, session type %s", mVideoSpecification,
                        mContentUrlSelector.getCurrentContentUrl(), mSessionType);

                // cancel the refresh task for a while
                cancelFutureRefresh();

                // Initialize everything again
                mManifest.refresh(acquireManifest(true), mRefresableManifestValidator,
                        mContentUrlSelector.getCurrentContentUrl());
                // initializeModels then re-initializes the existing protocol and starts it at the
                // new window end, and startDownloader restarts the accessor with the rebuilt
                // context.
                postManifestRefreshEvent();
                initializeModels();
                startDownloader();
                setProtectionHeader();
            } catch (final RefreshableManifestValidator.InvalidManifestRefreshOperationException invalidManifestRefreshOperationException) {
                handleInvalidManifestRefreshOperationException(invalidManifestRefreshOperationException);
            } catch (final ContentException exception) {
                handleContentException(exception);
            } finally {
                mProfiler.stop(ProfilerTags.REFRESH_MANIFEST);
            }
        }
    }

    @Override
    public void end(final boolean fullStop) {
        // Every call posts ContentEventSessionEnding, even a repeated one, because the
        // mIsCancelled check comes after the post; the teardown below runs only once. The monitor
        // is reentrant, so handleContentException can call end(true) from inside begin or
        // refreshManifest on the same thread.
        synchronized (mStartStopMutex) {
            DLog.devf("SmoothStreamingContentSession end method called");
            mContentEventDispatcher.postEvent(new ContentEventSessionEnding(mPlayableContent, mSessionType));
            if (mIsCancelled) {
                return;
            }

            // Be reasonably sure to it happens right after we were active
            if (null != mAccessor && !mVideoSpecification.isLiveStream()) {
                // Snapshot the accessor's sizes and last available time before it is disposed, so
                // the size getters keep answering after end; live sessions skip this and keep
                // querying the accessor.
                mStoredContentInfo = new StoredContentInfo(mAccessor.getRemainingNeededSizeInBytes(), mAccessor
                        .getTotalNeededSizeInBytes(), new TimeSpan(mAccessor.getLastAvailableTimeInNanos()));
            }
            // The flags flip before teardown so a nested or later end returns early and isActive
            // reports false at once.
            mIsCancelled = true;
            mIsActive = false;

            mProfiler.start(ProfilerTags.END);
            mEventTranslator.end();
            mMalformedManifestEventProxy.end();
            mQoeEvaluator.end();
            mPerformanceMonitor.end();
            // Interrupts the live-cache ticker if it is still looping.
            mLiveCacheExecutor.shutdownNow();

            if (null != mAccessor) {
                // Network history is saved from the accessor's average video bandwidth, floored at
                // 1 so a session that measured 0 still stores a positive value. Heuristics state
                // is captured only for streaming sessions, and a failure to read it is logged and
                // leaves it null.
                final int averageBitsPerSecond = mAccessor.getAverageVideoBandwidthBps();
                ByteBuffer heuristicsState = null;
                if (ContentSessionType.isStreamingSession(mSessionType) && mHeuristics != null) {
                    try {
                        heuristicsState = mHeuristics.getState();
                    } catch (final ContentException contentException) {
                        DLog.errorf("Failed getting heuristics state with %s", contentException.getMessage());
                    }
                }
                // Heuristic averages are held in bytes per second and converted to bits; without
                // heuristics both values are stored as 0.
                final long bandwidthBitsPerSecond = mHeuristics != null ? DataUnit.BYTES.toBits(mHeuristics
                        .getBandwidthAverageBytesPerSecond()) : 0;
                final long bandwidthStddevBitsPerSecond = mHeuristics != null ? DataUnit.BYTES
                        .toBits(mHeuristics.getBandwidthStandardDeviationBytesPerSecond()) : 0;
                mNetworkHistoryManager.setNetworkInfo(averageBitsPerSecond > 0 ? averageBitsPerSecond : 1,
                        heuristicsState, bandwidthBitsPerSecond, bandwidthStddevBitsPerSecond);

                QALog.newQALog(QALog.QAEvent.HEURISTIC_NETWORK_INFO_SAVE)
                        .addMetric(QALog.QAMetric.BANDWIDTH, bandwidthBitsPerSecond)
                        .addMetric(QALog.QAMetric.BANDWIDTH_STDEV, bandwidthStddevBitsPerSecond)
                        .send();

                // Stop the downloading of data
                mProfiler.start(ProfilerTags.END_STOPDOWNLOADER);
                // fullStop is forwarded to the accessor, which is then disposed; refreshManifest
                // cannot reach it afterwards because mIsActive is now false.
                mAccessor.stop(fullStop);
                mAccessor.dispose();
                if (BandwidthStats.isSupported()) {
                    mBandwidthStats.stop();
                }
                mProfiler.stop(ProfilerTags.END_STOPDOWNLOADER);
            }

            // End the content store
            try {
                // mPlayableContent is null when begin never got past library loading. Store errors
                // during shutdown are ignored so the rest of the teardown still runs.
                if (mPlayableContent != null) {
                    mScopedContentStore.end(mSessionType, mPlayableContent);
                }
            } catch (final ContentException exception) {
                // Swallow exception
            }

            // Only streaming sessions release their stored fragments under mStoragePath; other
            // session types skip the release.
            if (ContentSessionType.isStreamingSession(mSessionType) && mPlayableContent != null) {
                mProfiler.start(ProfilerTags.END_DELETECONTENT);
                mScopedContentStore.releaseContent(mSessionType, mStoragePath, mPlayableContent);
                mProfiler.stop(ProfilerTags.END_DELETECONTENT);
            }

            // The event bus is shut down only on a full stop; otherwise it is left running.
            if (fullStop) {
                DLog.devf("Starting shut down of Content Management event dispatcher");
                mContentEventDispatcher.shutdown();
                DLog.devf("Finished shutting down the Content Management event dispatcher");
            }

            if (null != mManifest) {
                mManifest.release();
            }

            // Live sessions also stop the shared acquisition stopwatch and cancel any pending
            // refresh before the refresh executor is shut down.
            if (mVideoSpecification.isLiveStream()) {
                if (mManifestAcquiryStopwatch.isRunning()) {
                    mManifestAcquiryStopwatch.stop();
                }
                cancelFutureRefresh();
            }
            // shutdownNow interrupts a running refresh task; any later schedule call is rejected,
            // and scheduleManifestRefresh logs the rejection and returns false.
            mRefreshManifestExecutorService.shutdownNow();
            mManifestAcquirer.shutdown();

            // Set last; the refresh runnable and the RejectedExecutionException handler in
            // setProtectionHeader read it to tell a shutdown from a real failure.
            mIsShutdown = true;

            DLog.devf("SmoothStreamingContentSession end method is done");
            mProfiler.stop(ProfilerTags.END);
        }
    }

    /**
     * Downloads the manifest through the acquirer with the current URL selector, then schedules
     * the next live refresh from the measured download time. allowRetry is forwarded to the
     * acquirer. Before models exist mContext is null, so the session type from initialize is used
     * instead of the context's effective type.
     */
    private Manifest acquireManifest(final boolean allowRetry) throws ContentException {
        mProfiler.start(ProfilerTags.BEGIN_GETMANIFEST);
        final Stopwatch manifestAcquiryStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker()).start();
        // A missing encode ID is sent to the acquirer as an empty string.
        final String encodeId = (mAudioVideoUrls.getEncodeId() != null) ? mAudioVideoUrls.getEncodeId() : "";

        final Manifest manifest = mManifestAcquirer.getManifestFromUrl(mContentUrlSelector, encodeId, mStoragePath,
                mPlayableContent, (mContext != null) ? mContext.getEffectiveSessionType() : mSessionType, allowRetry,
                mDrmScheme, mLifecycleProfiler, mContentSessionUUID, mVideoSpecification.getContentType());

        mProfiler.stop(ProfilerTags.BEGIN_GETMANIFEST);
        // For live streams the shared stopwatch restarts at each successful acquisition, so it
        // measures the time since the latest manifest arrived; the context holds this same
        // stopwatch.
        if (mVideoSpecification.isLiveStream()) {
            mManifestAcquiryStopwatch.reset().start();
        }

        // elapsedTimeTaken is the download latency; it feeds both the malformed-manifest proxy,
        // converted to nanoseconds (250 ms becomes 250,000,000 ns), and the refresh delay
        // calculation.
        final long elapsedTimeTaken = manifestAcquiryStopwatch.elapsed(TimeUnit.MILLISECONDS);
        mMalformedManifestEventProxy.setLastSuccessfulManifestDownloadTimeNanos(TimeUnit.MILLISECONDS
                .toNanos(elapsedTimeTaken));
        scheduleManifestRefreshIfNecessary(manifest, mVideoSpecification.isLiveStream(), elapsedTimeTaken);

        return manifest;
    }

    /**
     * Builds everything derived from mManifest: language list, stream selections, quality clamper,
     * bandwidth stats, a new ContentSessionContext, start fragment indexes and a ReadyToWatch
     * object. On first begin, with mIsActive false, it also creates the accessor and protocol;
     * during refreshManifest it reuses them and re-initializes the protocol with the new context.
     */
    private void initializeModels() throws ContentException {
        mProfiler.start(ProfilerTags.BEGIN_INITIALIZEMODELS);

        // Set up the stream selector and select audio and video streams
        mAvailableAudioLanguages =
                mConfig.allowListingLanguagesAcrossAudioFormats()
                        ? mStreamSelector.getManifestAudioLanguagesAcrossAudioFormats(mManifest)
                        : mStreamSelector.getManifestAudioLanguages(mManifest, mVideoSpecification.getAudioFormat());

        // selectStreams also sets mStartAudioBitrateSelectionMode, which
        // shouldSwitchAudioAdaptationSet later checks.
        mSelectedStreams = selectStreams();
        DLog.logf("Selected streams: %s", mSelectedStreams);

        final StreamIndex videoStream = mSelectedStreams.getVideoStream();
        final StreamIndex audioStream = mSelectedStreams.getAudioStream();
        // The selected audio stream's language becomes the value returned by
        // getCurrentAudioLanguage.
        mCurrentAudioLanguage = audioStream.getLanguage();
        QALog.newQALog(QALog.QAEvent.PLAYBACK_AUDIO_CODEC_CHANGED)
                .addMetric(QALog.QAMetric.FOURCC, mSelectedStreams.getStartAudioQualityLevel().getFourCC())
                .send();
        QALog.newQALog(QALog.QAEvent.PLAYBACK_VIDEO_CODEC_CHANGED)
                .addMetric(QALog.QAMetric.FOURCC, videoStream.getFourCC())
                .send();

        // The clamper takes the heuristics playback config when one exists, otherwise it is built
        // from the manifest alone; the QoE evaluator is given the same clamper.
        if (mHeuristics != null && mHeuristics.getHeuristicsPlaybackConfig() != null) {
            mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest,
                    mHeuristics.getHeuristicsPlaybackConfig());
        } else {
            mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest);
        }
        mQoeEvaluator.setClamper(mClamper);

        // The filter applies the clamper to the selected video stream, and
        // resolutionFilter.getResolutions(0) supplies the resolution list handed to the context.
        final VideoResolutionFilter resolutionFilter = new VideoResolutionFilter(mClamper, videoStream);

        // A new BandwidthStats is created on every model build, keyed to the app UID;
        // startDownloader starts it and end stops it, each only when BandwidthStats reports
        // support.
        mBandwidthStats = BandwidthStats.newInstance(mAppUid);

        // The context captures the current player bind state, the shared stopwatch and the
        // clamper; later bind changes reach it through notifyPlayerBindStateChange.
        mContext = ContentSessionContext.create(mPlayableContent, mVideoSpecification, mSessionType, mManifest,
                mAudioVideoUrls, mSelectedStreams, resolutionFilter.getResolutions(0), mConfig, mHeuristics,
                mManifestAcquiryStopwatch, mLiveStreamingPlaybackConfig, mStoragePath, mNetworkHistoryManager,
                mLiveWindowDuration, mBandwidthStats, mContentUrlSelector, mPlaybackEventReporter, mClamper,
                mPlayerBindState, mQoeEvaluator);

        // The requested start time is first resolved to the media time window boundary, with live
        // awareness, then resolved against the video stream boundary using both streams; each
        // stream then maps that time to its own fragment index.
        final long startTimeInNanos = mContext.getState().resolveToMediaTimeWindowBoundary(
                mVideoSpecification.getStartTime().getTotalNanoSeconds(), mVideoSpecification.isLiveStream());
        final long negotiatedStartTimeNanos =
                StreamingUtils.resolveTimeToVideoStreamBoundary(startTimeInNanos, videoStream, audioStream);
        // Start on the first index within or before the time window
        mVideoStartFragmentIndex = videoStream.getChunkIndexFromNanos(negotiatedStartTimeNanos);
        mAudioStartFragmentIndex = audioStream.getChunkIndexFromNanos(negotiatedStartTimeNanos);

        // Consumption head follows play position; they are updated at the same time.
        mContext.getState().setPlayPositionInNanos(videoStream.getChunkTimeInNanos(mVideoStartFragmentIndex));
        // Both consumption heads start at their stream's start fragment, and the play position
        // uses the video fragment's start time, which is at or before the resolved start time.
        mContext.getState().updateConsumptionHead(videoStream.getIndex(), mVideoStartFragmentIndex);
        mContext.getState().updateConsumptionHead(audioStream.getIndex(), mAudioStartFragmentIndex);

        // Once models exist, URL failover follows the fragment policy until the next
        // refreshManifest switches back.
        mContentUrlSelector.setContentUrlSwitchingPolicy(
                mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForFragment());

        // Create a new content accessor only if this is a new session and not manifest refresh during a streaming
        // session.
        if (!mIsActive) {
            // On refresh the existing accessor is kept and receives the new context through
            // start(mContext) in startDownloader.
            mAccessor = mAccessorFactory.newContentAccessor(mContext, mContentUrlSelector);
        }

        // The performance monitor is begun on every model build with the current accessor, state
        // and video stream.
        mPerformanceMonitor.begin(mAccessor, mContext.getState(), videoStream);

        // Update the dereferenced model with the final values and pass it to the last consumers.
        mReadyToWatch = mReadyToWatchFactory.newReadyToWatch(mContext, mAccessor);
        // A new ReadyToWatch is created on every build. A refresh re-initializes the existing
        // protocol and starts it at the media window end, after refreshManifest stopped it at its
        // start.
        if (!mIsActive) {
            mProtocol = mSessionProtocolFactory.newPlaybackSessionProtocol(mContext, mAccessor, mReadyToWatch);
        } else {
            mProtocol.initialize(mContext, mAccessor, mReadyToWatch);
            mProtocol.start(new TimeSpan(mContext.getState().getMediaTimeWindowEndNanos()));
        }

        mProfiler.stop(ProfilerTags.BEGIN_INITIALIZEMODELS);
        // Listeners receive the context and protocol now in use plus the URL the manifest came
        // from.
        mContentEventDispatcher.postEvent(new ContentEventSessionStarting(
                mContext, mProtocol, mContentUrlSelector.getCurrentContentUrl()));
    }

    /**
     * Schedules a refresh only for live manifests whose minimum update period is positive and
     * below the configured threshold; a zero period, or one at or over the threshold, schedules
     * nothing. The delay subtracts the acquisition latency and is floored at zero: a 2000 ms
     * period with 300 ms latency gives 1700 ms, while 2500 ms latency gives 0.
     */
    private void scheduleManifestRefreshIfNecessary(final Manifest manifest, final boolean isLive,
            final long manifestAcquisitionLatencyMillis) {
        final long minimumUpdatePeriodMillis = manifest.getMinimumUpdatePeriod().getTotalMilliseconds();
        final long minUpdatePeriodThresholdMillis = mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();
        if (isLive && (0 < minimumUpdatePeriodMillis) && (minimumUpdatePeriodMillis < minUpdatePeriodThresholdMillis)) {
            final long desiredDelay = minimumUpdatePeriodMillis - manifestAcquisitionLatencyMillis;
            scheduleManifestRefresh(Math.max(0, desiredDelay));
        }
    }

    /**
     * Used after a null manifest or a retriable validation failure; both steps use tryLock, so
     * either may be skipped when another thread holds the refresh lock.
     */
    private void rescheduleManifestRefresh(final long delayInMillis) {
        cancelFutureRefresh();
        scheduleManifestRefresh(delayInMillis);
    }

    /**
     * Returns true only when a new task was submitted. A pending task due at or before the
     * requested delay is kept: with 500 ms left and 1700 ms requested nothing changes, while with
     * 3000 ms left the old task is cancelled and replaced. A busy lock, a task that cannot be
     * cancelled, or a shut-down executor all return false.
     */
    private boolean scheduleManifestRefresh(final long delayInMillis) {
        if (mRefreshTaskLock.tryLock()) {
            try {
                if (mManifestRefreshFuture != null && !mManifestRefreshFuture.isDone() &&
                        mManifestRefreshFuture.getDelay(TimeUnit.MILLISECONDS) <= delayInMillis) {
                    return false;
                }

                // If we reach here, one of the following happens:
                // (1) 'mManifestRefreshFuture' is null
                // (2) 'mManifestRefreshFuture' is completed or finished.
                // (3) 'mManifestRefreshFuture' is scheduled, but its remaining delay is longer than 'delayInMillis'.
                if (mManifestRefreshFuture != null && !mManifestRefreshFuture.isDone()
                        && !mManifestRefreshFuture.cancel(true)) {
                    // cancel returns false when the task completed or was cancelled after the
                    // isDone check; the existing future is then left in place.
                    return false;
                }

                // we schedule the new refresh task at this point because (1) either the task has already been
                // finished or does not exist at all, or (2) the future must be canceled.
                DLog.logf("scheduling a new manifest refresh task, delayInMillis: %d", delayInMillis);
                // The new future replaces the field under the lock; cleanRefreshTask and
                // cancelFutureRefresh clear it under the same lock.
                mManifestRefreshFuture = mRefreshManifestExecutorService.schedule(mRefreshManifestRunnable,
                        delayInMillis, TimeUnit.MILLISECONDS);
                return true;
            } catch (final RejectedExecutionException rejectedExecutionException) {
                DLog.warnf("scheduling a task on a halted executor, message: %s",
                        rejectedExecutionException.getMessage());
                return false;
            } finally {
                mRefreshTaskLock.unlock();
            }
        }
        return false;
    }

    /**
     * Uses a blocking lock, unlike the tryLock callers, so the running task always clears the
     * field before acquireManifest schedules its successor.
     */
    private void cleanRefreshTask() {
        mRefreshTaskLock.lock();
        try {
            mManifestRefreshFuture = null;
        } finally {
            mRefreshTaskLock.unlock();
        }
    }

    /**
     * Cancels with interruption and clears the field; if another thread holds the lock, nothing is
     * cancelled.
     */
    private void cancelFutureRefresh() {
        if (mRefreshTaskLock.tryLock()) {
            try {
                if (mManifestRefreshFuture != null) {
                    DLog.devf("canceling manifest refresh task");
                    mManifestRefreshFuture.cancel(true);
                    mManifestRefreshFuture = null;
                }
            } finally {
                mRefreshTaskLock.unlock();
            }
        }
    }

    /**
     * Requires mAccessor and mContext from initializeModels.
     */
    private void startDownloader() throws ContentException {
        // Start file downloading
        mProfiler.start(ProfilerTags.BEGIN_STARTDOWNLOADER);
        mAccessor.start(mContext);
        if (BandwidthStats.isSupported()) {
            mBandwidthStats.start();
        }
        mProfiler.stop(ProfilerTags.BEGIN_STARTDOWNLOADER);
    }

    /**
     * Does nothing for unencrypted manifests. Live streams read PSSH data from their start
     * fragments, fetched in parallel, and fall back to the manifest; VOD streams read the manifest
     * first, unless configured otherwise, and fall back to the video init fragment. The result is
     * stored in the context state and announced as a ContentMetadataAcquiredEvent carrying the
     * base64 video header.
     */
    private void setProtectionHeader() throws ContentException {
        if (mManifest.isEncrypted()) {

            ProtectionHeader videoProtectionHeader;
            ProtectionHeader audioProtectionHeader;

            // For live playback, the protection headers are acquired from the start fragments
            if (mVideoSpecification.isLiveStream()) {
                mProfiler.start(ProfilerTags.DOWNLOAD_LIVE_PSSH_FRAGMENT);
                try {
                    // The video and audio fetches run concurrently on the refresh executor and are
                    // joined below; each uses its own acquirer and the matching start fragment
                    // index.
                    final Future<ProtectionHeader> videoProtectionHeaderFuture = mRefreshManifestExecutorService
                            .submit(new Callable<ProtectionHeader>() {

                                @Override
                                public ProtectionHeader call() throws Exception {
                                    return mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(
                                            mVideoStartFragmentIndex, mContentUrlSelector, mContext, true,
                                            mContentSessionUUID);
                                }

                            });

                    final Future<ProtectionHeader> audioProtectionHeaderFuture = mRefreshManifestExecutorService
                            .submit(new Callable<ProtectionHeader>() {

                                @Override
                                public ProtectionHeader call() throws Exception {
                                    return mPsshAudioFragmentAcquirer.getProtectionHeaderFromFragment(
                                            mAudioStartFragmentIndex, mContentUrlSelector, mContext, false,
                                            mContentSessionUUID);
                                }

                            });

                    // get blocks this thread, which holds the session mutex, until each fetch
                    // finishes; a failure inside a fetch surfaces as ExecutionException.
                    videoProtectionHeader = videoProtectionHeaderFuture.get();
                    audioProtectionHeader = audioProtectionHeaderFuture.get();

                    // get the PSSH from manifest if the video fragment does not contain the PSSH
                    if (videoProtectionHeader == null) {
                        // When the video fragment has no PSSH data, the manifest header serves
                        // both tracks and the audio fragment result is discarded.
                        videoProtectionHeader = StreamingUtils.getPsshPayloadFromManifest(mManifest);
                        audioProtectionHeader = videoProtectionHeader;
                    }

                    // Only a missing video header is an error; a null audio header from its
                    // fragment is passed on as is.
                    if (videoProtectionHeader == null) {
                        throw new ContentException(ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER,
                                "ERROR getting live content " + "videoprotection header");
                    }
                } catch (final
                InterruptedException | ExecutionException cause) {
                    // A ContentException thrown inside a fetch is rethrown unchanged; anything
                    // else, including an interrupt, becomes UNKNOWN_ERROR with the inner message
                    // when there is one, else the outer one.
                    final Throwable reason = cause.getCause();
                    if (reason instanceof ContentException) {
                        throw (ContentException) reason;
                    }
                    throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR,
                            reason != null ? reason.getMessage() : cause.getMessage());
                } catch (final RejectedExecutionException rejectedEx) {
                    DLog.warnf("scheduling a task on a halted executor, message: %s", rejectedEx.getMessage());
                    // After end has shut the executor down, rejection is expected and the header
                    // step is skipped silently; before that it is raised as UNKNOWN_ERROR.
                    if (!mIsShutdown) {
                        DLog.exceptionf(
                                rejectedEx,
                                "executor thrown a RejectedExecutionException and the class is not terminated, "
                                        + "current states: shutdown=%b, cancelled=%b, active=%b",
                                mIsShutdown,
                                mIsCancelled,
                                mIsActive);
                        throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR, rejectedEx);
                    }
                    // the exception might happen if we shut down the class; ignore the exception
                    return;
                }
                mProfiler.stop(ProfilerTags.DOWNLOAD_LIVE_PSSH_FRAGMENT);
            } else { // For non-live playback use the protection header in the
                     // Manifest by default.
                videoProtectionHeader = !mConfig.shouldFetchVodPsshFromInitFragment() ?
                        StreamingUtils.getPsshPayloadFromManifest(mManifest) : null;
                // Audio copies the manifest header before any fragment fallback, so when the init
                // fragment is used only the video header comes from it.
                audioProtectionHeader = videoProtectionHeader;
                DLog.devf("vod manifest videoprotection header = %s", String.valueOf(videoProtectionHeader));
                if (videoProtectionHeader == null) {
                    DLog.devf("vod manifest videoprotection header = null so taking from init");
                    // This fallback fetch runs synchronously on the calling thread and passes null
                    // instead of the session UUID.
                    videoProtectionHeader = mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(
                            -1, mVideoStartFragmentIndex, mContentUrlSelector, mContext, true, null);
                }
                // Optional validation wraps only the video header; the audio header stays raw.
                if (mConfig.shouldValidateProtectionHeaderBeforeUsing()) {
                    videoProtectionHeader =
                            ProtectionHeaderWithValidation.fromRawProtectionHeader(videoProtectionHeader);
                }
            }

            try {
                // An IOException while the state parses the PSSH is reported as CDN_ERROR.
                mContext.getState().setProtectionHeaderIfUnset(videoProtectionHeader, audioProtectionHeader);
            } catch (final IOException exception) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR, "Error parsing the PSSH: ",
                        exception);
            }

            mContentEventDispatcher.postEvent(
                    new ContentMetadataAcquiredEvent(
                            mContext.getContent(),
                            mContext.getSessionType(),
                            videoProtectionHeader.getBase64EncodedData()));
        }
    }

    /**
     * Handles validator rejections from either refresh path: each one is uploaded through the
     * manifest capturer and posted as a diagnostic event. A fatal rejection ends the session
     * unless config suppresses it; otherwise the refresh is retried after the configured delay.
     * Nothing is rethrown, so refreshManifest returns normally in both cases.
     */
    private void handleInvalidManifestRefreshOperationException(
            final RefreshableManifestValidator.InvalidManifestRefreshOperationException invalidManifestRefreshOperationException) {
        final String exceptionMsg = String.format("invalid manifest refresh exception, message: %s, errorType: %s",
                invalidManifestRefreshOperationException.getMessage(),
                invalidManifestRefreshOperationException.getErrorType());
        DLog.warnf(exceptionMsg);
        mManifestCapturer.uploadFromException(invalidManifestRefreshOperationException);
        mContentEventDispatcher.postEvent(
                new AloysiusDiagnosticEvent(
                        "UploadedManifestRefreshExceptionToS3",
                        exceptionMsg,
                        AloysiusDiagnosticsState.Discrete));
        if (invalidManifestRefreshOperationException.isFatal()
                && !this.mRefreshableManifestConfig.suppressManifestValidationFatalErrors()) {
            postFatalError(invalidManifestRefreshOperationException);
            // When reached from the refresh executor thread, end waits for the session mutex held
            // by any begin or refreshManifest in progress.
            end(true);
        } else {
            rescheduleManifestRefresh(mRefreshableManifestConfig.getRetriableTaskDelayInMillis());
        }
    }

    /**
     * Only fatal errors leave this method: they are stored for getLastFatalError, reported, the
     * session is fully ended, and the exception is rethrown to the caller.
     */
    private void handleContentException(final ContentException exception) throws ContentException {
        if (ErrorType.FATAL_ERROR == handleContentExceptionErrorCodes(exception)) {
            this.mLastFatalError = exception;
            postFatalError(exception);
            end(true);
            throw exception;
        }
    }

    /**
     * Every exception is uploaded and posted as a diagnostic event before it is classified.
     * RETRY_STOP is the sole retriable code and sets mIsRestarting, which isRestarting exposes;
     * every other code is fatal.
     */
    private ErrorType handleContentExceptionErrorCodes(
            @Nonnull final ContentException exception) {
        Preconditions.checkNotNull(exception, "exception");
        mManifestCapturer.uploadFromException(exception);
        mContentEventDispatcher.postEvent(
                new AloysiusDiagnosticEvent(
                        "UploadedManifestRefreshExceptionToS3",
                        "ContentException with error code: " + exception.getErrorCode(),
                        AloysiusDiagnosticsState.Discrete));
        if (exception.getErrorCode().equals(ContentException.ContentError.RETRY_STOP)) {
            DLog.warnf("Swallowing content exception as a stop in retries indicates origin failover trigger");
            mIsRestarting = true;
            return ErrorType.RETRIABLE_ERROR;
        }
        return ErrorType.FATAL_ERROR;
    }

    /**
     * Posts a fatal error event for the given exception.
     *
     * @param exception
     *            Fatal ContentException to report
     */
    private void postFatalError(final ContentException exception) {
        // getConsumptionId goes through getContentUrlSelector, which throws until begin has
        // created the selector.
        mContentEventDispatcher.postEvent(
                new FatalContentEventError(mPlayableContent, mSessionType, exception, getConsumptionId()));
    }

    /**
     * Reports a warning when video spec and the manifest don't agree on the type.
     *
     * @param isLiveVideoSpec True if the VideoSpecification says this is a live stream.
     * @param isLiveManifest True if the Manifest says this is a live stream.
     */
    private void reportManifestWarning(final boolean isLiveVideoSpec, final boolean isLiveManifest) {
        // Nothing to report if manifest and video spec agree
        if (isLiveVideoSpec && isLiveManifest || !isLiveVideoSpec && !isLiveManifest) {
            return;
        }

        // A mismatch is logged as an error, reported through the event reporter and posted as a
        // diagnostic event, but the session continues.
        final String message = String.format("Warning! Video Spec isLive = %s, Manifest isDynamic = %s. This "
                + "may not be a fatal", isLiveVideoSpec, isLiveManifest);
        DLog.errorf(message);
        mPlaybackEventReporter.reportError("manifest_error", message, "");
        mContentEventDispatcher.postEvent(
                new AloysiusDiagnosticEvent("Manifest-VideoSpec-Discrepancy",
                        message, AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Reports whether the manifest uses pattern templates. With reporting enabled, the first call
     * reports and sets mReportedManifestFormat; later calls report again only when the per-refresh
     * flag is on.
     */
    private void reportManifestFormat(final Boolean isPatternTemplateManifest) {
        if (mRefreshableManifestConfig.isManifestFormatReportingEnabled()) {
            if (mRefreshableManifestConfig.isManifestFormatReportingEnabledForEachManifestRefresh()
                    || !mReportedManifestFormat) {
                final String message = String.format("isPatternTemplateManifest: %s", isPatternTemplateManifest);
                mPlaybackEventReporter.reportMetric(
                        QOSEventName.PlaybackSession.toString(),
                        "PatternTemplateManifest",
                        null,
                        message,
                        null);
                mContentEventDispatcher.postEvent(
                        new AloysiusDiagnosticEvent("PatternTemplateManifest",
                                message,
                                AloysiusDiagnosticsState.Discrete));
                // update the flag
                mReportedManifestFormat = true;
            }
        }
    }

    /**
     * The player timeline grows by wall-clock time between refreshes: starting at 6000 ms for a
     * manifest acquired at 10000 ms, a refresh at 12500 ms posts 8500 ms and records 12500 as the
     * new base.
     */
    private void postManifestRefreshEvent() {
        final long currentTime = System.currentTimeMillis();
        mPlayerTimelineMillis += currentTime - mLastManifestRefreshTimeInMillis;
        mContentEventDispatcher.postEvent(
                new ManifestRefreshEvent(
                        mContext.getContent(),
                        mContext.getSessionType(),
                        TimeSpan.fromMilliseconds(mPlayerTimelineMillis)));
        mLastManifestRefreshTimeInMillis = currentTime;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public ContentManagementEventBus getEventDispatcher() {
        return mContentEventDispatcher;
    }

    @Override
    public boolean isEncryptedContent() {
        // These guarded getters throw IllegalStateException until begin has created the object
        // they read.
        Preconditions.checkState(mContext != null, "Must call begin() before isEncryptedContent()!");
        return mContext.getManifest().isEncrypted();
    }

    @Override
    @Nullable
    public byte[] getVideoDefaultKeyId() {
        Preconditions.checkState(mSelectedStreams != null, "Must call begin() before getVideoDefaultKeyId()!");
        return mSelectedStreams.getVideoStream().getDefaultKeyId();
    }

    @Override
    @Nullable
    public byte[] getAudioDefaultKeyId() {
        Preconditions.checkState(mSelectedStreams != null, "Must call begin() before getAudioDefaultKeyId()!");
        return mSelectedStreams.getAudioStream().getDefaultKeyId();
    }

    @Override
    public String getEncodedEncryptionHeader() throws ContentException {
        Preconditions.checkState(mContext != null, "Must call begin() before getEncodedEncryptionHeader()!");
        // Returns null when the context state holds no video protection header.
        final ProtectionHeader videoProtectionHeader = mContext.getState().getVideoProtectionHeader();
        return (videoProtectionHeader == null) ? null : videoProtectionHeader.getBase64EncodedData();
    }

    @Override
    public ContentSessionContext getContext() {
        Preconditions.checkState(mContext != null, "Must call begin() before getContext()!");
        return mContext;
    }

    @Override
    public ReadyToWatch getReadyToWatch() {
        Preconditions.checkState(mReadyToWatch != null, "Must call begin() before getReadyToWatch()!");
        return mReadyToWatch;
    }

    @Override
    public PlaybackSessionProtocol getProtocol() {
        Preconditions.checkState(mProtocol != null, "Must call begin() before getProtocol()!");
        return mProtocol;
    }

    @Override
    public void setMediaQuality(final MediaQuality mediaQuality) {
        Preconditions.checkState(mContext != null, "Must call begin() before setMediaQuality()!");
        mContext.getState().setMediaQuality(mediaQuality);
    }

    @Override
    public void setMaxResolution(final VideoResolution.ResolutionBand maxResolutionBand) {
        Preconditions.checkState(mContext != null, "Must call begin() before setMaxResolution()!");
        mContext.getState().setMaxResolution(maxResolutionBand);
    }

    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport playbackPerformanceReport) {
        Preconditions.checkState(mContext != null, "Must call begin() before setPlaybackPerformanceReport()!");
        mPerformanceMonitor.setPlaybackPerformanceReport(playbackPerformanceReport);
    }

    @Override
    public void setPlaybackRestrictedToBufferedContent(final boolean restricted) {
        // The state flag is changed first, then the accessor is told the context changed so it can
        // act on the new restriction.
        Preconditions.checkState(mContext != null && mAccessor != null,
                "Must call begin() before setPlaybackRestrictedToBufferedContent()!");
        mContext.getState().setRestrictPlaybackToBufferedContent(restricted);
        mAccessor.onContentContextChanged();
    }

    @Override
    public void setWANStreamingStatus(final boolean enabled) {
        Preconditions.checkState(mContext != null, "Must call begin() before setWANStreamingStatus()!");
        mContext.getState().setWANStreamingStatus(enabled);
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long position) {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getDownloadedTimeAfterPosition()!");
        return mAccessor.getDownloadedTimeAfterPositionInNanos(position);
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long offsetTimeInNanos) {
        Preconditions.checkState(mAccessor != null, "Must call begin() before isFullyDownloadedFrom()!");
        return mAccessor.isFullyDownloadedFromNanos(offsetTimeInNanos);
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getRemainingNeededSizeInBytes()!");
        // After end, non-live sessions answer from the snapshot taken before the accessor was
        // disposed.
        return (mStoredContentInfo != null) ? mStoredContentInfo.getRemainingNeededSizeInBytes() : mAccessor
                .getRemainingNeededSizeInBytes();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getTotalNeededSizeInBytes()!");
        return (mStoredContentInfo != null) ? mStoredContentInfo.getTotalNeededSizeInBytes() : mAccessor
                .getTotalNeededSizeInBytes();
    }

    @Override
    public TimeSpan getLastAvailableTime() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getLastAvailableTime()!");
        return (mStoredContentInfo != null) ? mStoredContentInfo.getLastAvailableTime() : new TimeSpan(mAccessor
                .getLastAvailableTimeInNanos());
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getAvailableAudioLanguages()!");
        // Guarded by the accessor check although the set comes from initializeModels; on a first
        // begin the set is assigned before the accessor.
        return mAvailableAudioLanguages;
    }

    @Override
    public long getTimeWindowStartMillis() throws ContentException {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getTimeWindowStartMillis()!");
        return mContext.getState().getEpochUTCTimeWindowStartMillis();
    }

    @Override
    public long getTimeWindowEndMillis() throws ContentException {
        Preconditions.checkState(mVideoSpecification != null && mManifest != null &&
                mManifestAcquiryStopwatch != null && mContext != null,
                "Must call begin() before getTimeWindowEndMillis()!");
        return mContext.getState().getEpochUTCTimeWindowEndMillis();
    }

    @Override
    @Nullable
    public String getCurrentAudioLanguage() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getCurrentAudioLanguage()!");
        return mCurrentAudioLanguage;
    }

    @Nonnull
    @Override
    public ContentUrlSelector getContentUrlSelector() {
        Preconditions.checkState(mContentUrlSelector != null,
                "Must call begin() before getContentUrlSelector()!");
        return mContentUrlSelector;
    }

    @Override
    public boolean shouldSwitchAudioAdaptationSet() {
        // Returns true only for a VOD streaming session over a DASH URL with adaptation-set
        // switching enabled and network-history-based start audio selection, and then only when a
        // fresh stream selection would change the audio bitrate; each failed guard returns false.
        Preconditions.checkState(mSelectedStreams != null,
                "Must call begin() before shouldDownshiftAudioAdaptationSet()!");

        // For downloading scene
        if (!ContentSessionType.isStreamingSession(mSessionType)) {
            return false;
        }

        if (mVideoSpecification.isLiveStream()) {
            return false;
        }

        // Only the first content URL decides whether the session counts as DASH.
        if (!ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0))) {
            return false;
        }

        /** If audio adaptation set is not enabled */
        if (!mConfig.isAudioAdaptationSetSwitchingEnabled()) {
            return false;
        }

        /** If audio adaptation set is not set to network history based method */
        if (mStartAudioBitrateSelectionMode != StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED) {
            return false;
        }

        final StreamSelections nextSelectedStreams;
        try {
            // The fresh selection uses current network history and the context's current media
            // quality, and it refreshes mStartAudioBitrateSelectionMode; it does not replace
            // mSelectedStreams.
            nextSelectedStreams = selectStreams();
        } catch (final ContentException contentException) {
            DLog.exceptionf(contentException,
                    "StreamSelector threw exception while detecting audio downshift, proceeding with playback");
            return false;
        }

        // Compares the first entry of each audio stream's sorted quality levels: 128000 before and
        // 64000 now returns true, while equal bitrates return false.
        final int oldBitrate =
                mSelectedStreams.getAudioStream().getSortedQualityLevels(0)[0].getBitrate();
        final int newBitrate =
                nextSelectedStreams.getAudioStream().getSortedQualityLevels(0)[0].getBitrate();
        if (newBitrate == oldBitrate) {
            return false;
        }
        return true;
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before secondaryDownloadsAllowed()!");
        return mAccessor.secondaryDownloadsAllowed();
    }

    @Override
    public boolean verifyAudioCachedContent(final long playableOffsetInNanos) {
        // Checks whether the audio fragment containing the given offset is in the store at the
        // session's start audio quality level; other quality levels are not checked.
        Preconditions.checkState(mIsActive, "Must call begin() before verifying cached content");

        final StreamIndex audioStream = mSelectedStreams.getAudioStream();
        final int fragmentIndex = audioStream.getChunkIndexFromNanos(playableOffsetInNanos);
        final AudioQualityLevel audioQualityLevel = mSelectedStreams.getStartAudioQualityLevel();
        final SmoothStreamingURI audioChunkUri = new SmoothStreamingURI(audioStream, audioQualityLevel, fragmentIndex);

        return mScopedContentStore.isFragmentAvailable(mContext, audioChunkUri);
    }

    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        Preconditions.checkNotNull(mAudioVideoUrls, "AudioVideoUrls is null inside ContentSession");
        return mAudioVideoUrls.getAudioTrackMetadataList();
    }

    @Nullable
    @Override
    public TimeShiftPolicy getTimeShiftPolicy() {
        // Returns null until initialize supplies URLs; the player-control flag comes from global
        // config, the other three flags from the URLs.
        TimeShiftPolicy timeShiftPolicy = null;
        if (mAudioVideoUrls != null) {
            timeShiftPolicy =
                    new TimeShiftPolicy(
                            TimeShiftPolicyConfig.getInstance().isPlayerControlEnabled(),
                            mAudioVideoUrls.isPlayPauseControlEnabled(),
                            mAudioVideoUrls.isSeekBackwardEnabled(),
                            mAudioVideoUrls.isSeekForwardEnabled());
        }
        return timeShiftPolicy;
    }

    @Override
    public boolean isRestarting() {
        return mIsRestarting;
    }

    @Nullable
    @Override
    public String getAuditPingUrl(@Nonnull final String adAgencyName) {
        Preconditions.checkNotNull(adAgencyName, "adAgencyName");
        return (mAudioVideoUrls != null) ? mAudioVideoUrls.getAuditPingUrl(adAgencyName) : null;
    }

    @Nullable
    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Nonnull
    @Override
    public ImmutableSet<AudioFormat> getAudioFormatSet() {
        Preconditions.checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");
        // Collects formats from the audio streams the selector supports in the session's audio
        // language, passing AudioFormat.MAX to the selector.
        return AudioTrackUtils.getAvailableAudioFormats(
                mStreamSelector.getSupportedAudioStreams(
                        mManifest, AudioFormat.MAX, mVideoSpecification.getAudioLanguage()));
    }

    @Nonnull
    @Override
    public AudioFormat getCurrentAudioFormat() {
        Preconditions.checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");
        // Reports the format of the quality level selected for the current audio stream.
        final StreamIndex audioStream = mSelectedStreams.getAudioStream();
        return mSelectedStreams.getSelectedAudioQualityLevelForStreamIndex(audioStream).getAudioFormat();
    }

    @Nullable
    @Override
    public String getConsumptionId() {
        // Throws IllegalStateException before begin because it reads through
        // getContentUrlSelector.
        return getContentUrlSelector().getCurrentContentUrl().getSessionId();
    }

    @Override
    public void notifyPlayerBindStateChange(@Nonnull final PlayerBindState playerBindState) {
        // The stored state is what the next initializeModels hands to a new context; the current
        // context is told of the change at once.
        this.mPlayerBindState = Preconditions.checkNotNull(playerBindState, "playerBindState");
        mContext.notifyPlayerBindStateChanged(playerBindState);
        if (this.mSessionType == ContentSessionType.LIVE_CACHE &&
                this.mPlayerBindState == PlayerBindState.ATTACHED_LOADING) {
            // restart QoE evaluation as a streaming session once the player starts loading
            mQoeEvaluator.begin(
                    mContentUrlSelector, mVideoSpecification, mHeuristics, mNetworkHistoryManager,
                    ContentSessionType.STREAMING);
            // The clamper exists only after initializeModels; when present it is handed to the
            // restarted evaluator again.
            if (mClamper != null) {
                mQoeEvaluator.setClamper(mClamper);
            }
        }
    }

    @Nullable
    @Override
    public ContentException getLastFatalError() {
        return this.mLastFatalError;
    }

    @Nonnull
    @Override
    public ManifestCapturerInterface getManifestCapturer() {
        return mManifestCapturer;
    }

    /**
     * Chooses the start audio bitrate mode, network-history based when heuristics enable it and
     * otherwise from config, then delegates to the stream selector. URL bitrates are used when the
     * first content URL is DASH, and the context's media quality is used once a context exists,
     * else the video specification's.
     */
    private StreamSelections selectStreams() throws ContentException {
        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = mHeuristics != null ? mHeuristics
                .getHeuristicsPlaybackConfig() : null;
        if (heuristicsPlaybackConfig != null
                && heuristicsPlaybackConfig.isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled()) {
            mStartAudioBitrateSelectionMode = StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED;
        } else {
            mStartAudioBitrateSelectionMode = mConfig.getStartAudioBitrateSelectionMode();
        }

        final boolean useUrlBitrate = ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0));
        final MediaQuality mediaQuality = (mContext != null) ? mContext.getState().getMediaQuality()
                : mVideoSpecification.getMediaQuality();
        final String audioLanguage = getAudioLanguageBasedOnClientPreference();

        return mStreamSelector.selectStreams(
                useUrlBitrate,
                mManifest,
                mSessionType,
                mVideoSpecification.getAudioFormat(),
                audioLanguage,
                mVideoSpecification.getAudioTrackIds(),
                mVideoSpecification.getPrimaryAudioTrackId(),
                mNetworkHistoryManager,
                mHeuristics,
                mStartAudioBitrateSelectionMode,
                mStoragePath,
                mAudioVideoUrls.getEncodeId(),
                mPlayableContent,
                mediaQuality);
    }

    /**
     * Track order wins over preference order: with tracks [de, fr] and preferences [fr, de], the
     * de track is checked first and matches, so de is returned. If nothing matches, the last track
     * flagged as default supplies the language, and without one the video specification's language
     * is kept.
     */
    String getAudioLanguageBasedOnClientPreference() {
        final ArrayList<AudioTrackPreference> userAudioTrackPreferences =
                mClientStreamPreferences.getAudioTrackPreferences();
        String audioLanguage = mVideoSpecification.getAudioLanguage();
        // client preference is used only if the config allows honoring client stream preferences
        if (!mConfig.shouldHonorClientStreamPreference() || userAudioTrackPreferences == null) {
            return audioLanguage;
        }
        // language code of the first matching audio track in the client preference list and the original audio
        // language of the title is used here
        for (final AudioTrackMetadata audioTrackMetadata : mAudioVideoUrls.getAudioTrackMetadataList()) {
            final String languageCodeMetadata = audioTrackMetadata.getLanguageCode();
            for (AudioTrackPreference pref : userAudioTrackPreferences) {
                if (pref.getLanguageCode().equals(languageCodeMetadata)) {
                    // Matched and default-track languages are converted to stream language tags;
                    // the video specification's language is returned unconverted.
                    return IETFUtils.convertToStreamLanguageTag(pref.getLanguageCode());
                }
            }
            if (audioTrackMetadata.getIsDefaultAudioTrack()) {
                audioLanguage = IETFUtils.convertToStreamLanguageTag(audioTrackMetadata.getLanguageCode());
            }
        }
        return audioLanguage;
    }

    /**
     * Acquires with retries only for live streams, wraps the result so both refresh paths can
     * update it in place, and records the timeline base. Example: acquired at 10000 ms wall clock
     * with an availability start of 4000 ms, the initial player timeline is 6000 ms.
     */
    private void acquireManifestAndInitializeModels() throws ContentException {
        mManifest = RefreshableManifest.newManifest(acquireManifest(mVideoSpecification.isLiveStream()),
                mContentEventDispatcher);
        mLastManifestRefreshTimeInMillis = System.currentTimeMillis();
        mPlayerTimelineMillis = mLastManifestRefreshTimeInMillis - mManifest.getAvailabilityStartTimeMillis();
        // Both reports are informational and never stop the session.
        reportManifestWarning(mVideoSpecification.isLiveStream(), mManifest.isDynamic());
        reportManifestFormat(mManifest.isPatternTemplateManifest());
        initializeModels();
    }

    /**
     * Profiler tag names; sub-steps extend their parent's name, so BEGIN_GETMANIFEST is
     * ContentSession.begin.getManifest, a tag acquireManifest also uses during refreshes.
     */
    private static class ProfilerTags {
        private static final String CLASS_PREFIX = "ContentSession";
        public static final String BEGIN = CLASS_PREFIX + ".begin";
        public static final String BEGIN_LOADLIBRARIES = BEGIN + ".loadLibraries";
        public static final String BEGIN_STARTDOWNLOADER = BEGIN + ".startDownloader";
        public static final String BEGIN_GETMANIFEST = BEGIN + ".getManifest";
        public static final String BEGIN_INITIALIZEMODELS = BEGIN + ".initializeModels";
        public static final String END = CLASS_PREFIX + ".end";
        public static final String END_STOPDOWNLOADER = END + ".stopDownloader";
        public static final String END_DELETECONTENT = END + ".deleteContent";
        public static final String REFRESH_MANIFEST = CLASS_PREFIX + ".refreshManifest";
        public static final String DOWNLOAD_LIVE_PSSH_FRAGMENT = CLASS_PREFIX + ".downloadLivePsshFragment";
    }

    /**
     * Snapshot of accessor sizes and last available time, taken by end for non-live sessions.
     */
    private static class StoredContentInfo {
        private final long mRemainingNeededSizeInBytes;
        private final long mTotalNeededSizeInBytes;
        private final TimeSpan mLastAvailableTime;

        public StoredContentInfo(final long remainingNeededSizeInBytes, final long totalNeededSizeInBytes,
                @Nonnull final TimeSpan lastAvailableTime) {
            this.mRemainingNeededSizeInBytes = remainingNeededSizeInBytes;
            this.mTotalNeededSizeInBytes = totalNeededSizeInBytes;
            this.mLastAvailableTime = lastAvailableTime;
        }

        public long getRemainingNeededSizeInBytes() {
            return mRemainingNeededSizeInBytes;
        }

        public long getTotalNeededSizeInBytes() {
            return mTotalNeededSizeInBytes;
        }

        public TimeSpan getLastAvailableTime() {
            return mLastAvailableTime;
        }
    }

    /**
     * Result of handleContentExceptionErrorCodes; only RETRY_STOP yields RETRIABLE_ERROR.
     */
    private static enum ErrorType {
        FATAL_ERROR,
        RETRIABLE_ERROR
    }

    /**
     * Configuration for manifest refresh behaviour.
     */
    public static class RefreshableManifestConfig extends MediaConfigBase {
        /**
         * ConfigurationValue for the number of milliseconds to wait before retrying a manifest refresh.
         */
        private final ConfigurationValue<Long> mRetriableTaskDelayInMillis = newLongConfigValue(
                "playback.refreshablemanifest.retryTaskDelayInMillis", 1000L);

        /**
         * ConfigurationValue to suppress fatal errors when validating refreshed manifests.
         */
        private final ConfigurationValue<Boolean> mSuppressManifestValidationFatalErrors = newBooleanConfigValue(
                "playback.refreshablemanifest.suppressManifestValidationFatalErrors", false);

        /**
         * ConfigurationValue to turn on/off manifest format reporting.
         */
        private final ConfigurationValue<Boolean> mEnableManifestFormatReporting =
                newBooleanConfigValue("playback_shouldLimitManifestFormatReporting", true);

        /**
         * ConfigurationValue to force format reporting to be reported for each manifest refresh.
         */
        private final ConfigurationValue<Boolean> mEnableManifestFormatReportingForEachManifestRefresh =
                newBooleanConfigValue("playback_enableManifestFormatReportingForEachManifestRefresh", false);

        /**
         * Prevent direct instantiation
         */
        private RefreshableManifestConfig() {
        }

        /**
         * Returns the only copy of this config instance.
         */
        public static RefreshableManifestConfig getInstance() {
            // The holder class is loaded, and the instance built, on the first call; class
            // initialization makes that creation thread-safe.
            return InstanceHolder.INSTANCE;
        }

        /**
         * Defaults to false; when true, reportManifestFormat reports on every call rather than
         * only the first.
         */
        public boolean isManifestFormatReportingEnabledForEachManifestRefresh() {
            return mEnableManifestFormatReportingForEachManifestRefresh.getValue();
        }

        /**
         * Defaults to true; when false, reportManifestFormat reports nothing.
         */
        public boolean isManifestFormatReportingEnabled() {
            return mEnableManifestFormatReporting.getValue();
        }

        /**
         * Defaults to 1000 ms; used when the refresh runnable finds no manifest and after a
         * non-fatal validation failure.
         */
        public Long getRetriableTaskDelayInMillis() {
            return mRetriableTaskDelayInMillis.getValue();
        }

        /**
         * Defaults to false; when true, fatal validation rejections are retried instead of ending
         * the session.
         */
        public boolean suppressManifestValidationFatalErrors() {
            return mSuppressManifestValidationFatalErrors.getValue();
        }

        // Initialization-on-demand holder implementation of the singleton pattern.
        private static final class InstanceHolder {
            private static final RefreshableManifestConfig INSTANCE = new RefreshableManifestConfig();
        }
    }

    /**
     * Receives exception uploads from every error path and is exposed through getManifestCapturer.
     */
    private final ManifestCapturerInterface mManifestCapturer;

    // Guards begin, refresh and end of the session
    private final Object mStartStopMutex = new Object();

    private final NetworkHistoryManager mNetworkHistoryManager;

    private final ContentAccessorFactory mAccessorFactory;

    /**
     * Manages the publication of this session's ContentEvents on behalf of this class.
     */
    private final SmoothStreamingContentSessionEventTranslator mEventTranslator;

    /**
     * Dispatcher that processes and invokes observers for all ContentEvents
     */
    private final ContentManagementEventBus mContentEventDispatcher;

    private final ContentUrlSelectorFactory mContentUrlSelectorFactory;

    private final StreamSelector mStreamSelector;

    private final ContentUrlSwitchingPolicyFactory mContentUrlSwitchingPolicyFactory;

    private final MediaProfiler mProfiler;

    /**
     * Shared with the context; for live streams acquireManifest restarts it on every successful
     * download, and end stops it.
     */
    private final Stopwatch mManifestAcquiryStopwatch = Stopwatch.createUnstarted(Tickers
            .androidTicker());

    private final Heuristics mHeuristics;

    private File mStoragePath;

    private final QualityLevelClamperFactory mClamperFactory;

    private ContentUrlSelector mContentUrlSelector = null;

    private String mContentUrlSetId;

    private ContentSessionType mSessionType;

    /**
     * Set only by end and never cleared; read under mStartStopMutex by begin, refreshManifest and
     * end.
     */
    private boolean mIsCancelled = false;

    /**
     * Volatile because isActive reads it without the session mutex; true only between a completed
     * begin and end.
     */
    private volatile boolean mIsActive = false;

    /**
     * Volatile because the refresh runnable reads it on the executor thread to stop rescheduling
     * after end.
     */
    private volatile boolean mIsShutdown = false;

    /**
     * Loads the playback native libraries. ContentSession ensures they are ready on begin().
     */
    private final PlaybackNativeLibrariesLoader mLibraryLoader;

    private AudioVideoUrls mAudioVideoUrls;

    private final PlaybackSessionProtocolFactory mSessionProtocolFactory;

    private final ReadyToWatchFactory mReadyToWatchFactory;

    private VideoSpecification mVideoSpecification;

    /**
     * Null for non-live or URL-less sessions, as decided in initialize.
     */
    private RefreshableManifestValidator mRefresableManifestValidator;

    // Objects instantiated during begin that cannot be reused after end and must be passed to controller objects
    private PlayableContent mPlayableContent;

    /**
     * Assigned in begin and then refreshed in place by both refresh paths.
     */
    private RefreshableManifest mManifest;

    private PlaybackSessionProtocol mProtocol;

    private ReadyToWatch mReadyToWatch;

    private ContentSessionContext mContext;

    private StreamSelections mSelectedStreams;

    /**
     * Pending scheduled refresh; read and written only while holding mRefreshTaskLock.
     */
    private ScheduledFuture<?> mManifestRefreshFuture;

    private final WriterScopedContentStore mScopedContentStore;

    private ContentAccessor mAccessor;

    private final Runnable mRefreshManifestRunnable;

    /**
     * Runs scheduled refreshes and the live PSSH fetches; end shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService mRefreshManifestExecutorService;

    private final ManifestAcquirerInterface mManifestAcquirer;

    private DrmScheme mDrmScheme = null;

    /**
     * Set when a RETRY_STOP error is swallowed; this class never clears it.
     */
    private volatile boolean mIsRestarting = false;

    // Information saved on end for non-live content
    private StoredContentInfo mStoredContentInfo;

    private Set<String> mAvailableAudioLanguages;

    private String mCurrentAudioLanguage;

    /**
     * Start fragment indexes from initializeModels, also used to fetch PSSH data from the start
     * fragments.
     */
    private int mVideoStartFragmentIndex;

    private int mAudioStartFragmentIndex;

    /**
     * Guards mManifestRefreshFuture between the session thread and the refresh executor thread.
     */
    private final ReentrantLock mRefreshTaskLock = new ReentrantLock();

    /**
     * Runs the LIVE_CACHE ticker; end shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService mLiveCacheExecutor;

    private final PerformanceMonitor mPerformanceMonitor;

    private final LifecycleProfiler mLifecycleProfiler;

    private final LiveWindowDuration mLiveWindowDuration;

    /**
     * Begun in begin, ended in end, and given each manifest download latency by acquireManifest.
     */
    private final MalformedManifestEventProxy mMalformedManifestEventProxy;

    private final PsshFragmentAcquirer mPsshAudioFragmentAcquirer;

    private final PsshFragmentAcquirer mPsshVideoFragmentAcquirer;

    /**
     * Recomputed by every selectStreams call.
     */
    private StartAudioBitrateSelectionMode mStartAudioBitrateSelectionMode;

    private BandwidthStats mBandwidthStats;

    /**
     * Starts UNATTACHED; initializeModels passes the latest value into each new context.
     */
    private PlayerBindState mPlayerBindState = PlayerBindState.UNATTACHED;

    private final PlaybackEventReporter mPlaybackEventReporter;

    private QualityLevelClamper mClamper;

    private final RefreshableManifestConfig mRefreshableManifestConfig;

    private final int mAppUid;

    /**
     * Set after the first format report so later reports are skipped unless per-refresh reporting
     * is on.
     */
    private boolean mReportedManifestFormat;

    /**
     * Milliseconds since the manifest's availability start, advanced by postManifestRefreshEvent.
     */
    private long mPlayerTimelineMillis;

    /**
     * Wall-clock time of the first acquisition or of the last posted refresh event.
     */
    private long mLastManifestRefreshTimeInMillis;

    private final String mContentSessionUUID;

    /**
     * Set only by handleContentException, for fatal errors.
     */
    private ContentException mLastFatalError = null;

    private final float mManifestDownloadFactor;

    private final SmoothStreamingPlaybackConfig mConfig;

    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;

    private final QoeEvaluator mQoeEvaluator;

    /**
     * Singleton holding the client audio track preferences read by
     * getAudioLanguageBasedOnClientPreference.
     */
    private final ClientStreamPreferences mClientStreamPreferences;
}
