package com.amazon.avod.playback.smoothstream.diagnostics;

import android.os.Handler;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.ManifestRefreshEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of DiagnosticDataCollector.
 *
 */
public class DefaultDiagnosticDataCollector implements DiagnosticDataCollector {
    /*
     * The capacity of each underlying data set of DiagnosticDataCollector getters.
     * There is a margin after the player seeks, in order to draw a line which begins at the seek position over the timeline of the bitrate graph.
     * As a result, the buffer of the diagnostic data should cover the smallest possible seek time. The covered seek time can be calculated by
     * the sum of SEEK_MARGIN_IN_NANOSECONDS and the time span of the diagnostic data.
     */
    private static final int DATA_CAPACITY = 500;

    /**
     * 5000 ms is 5,000,000,000 ns. It is subtracted from the seek target to set the lower bound of
     * the post-seek window. For example, a seek to 60 s accepts fragments from 55 s.
     */
    private static final long SEEK_MARGIN_IN_NANOSECONDS = TimeUnit.MILLISECONDS.toNanos(5000);

    /**
     * Guarded by mListenersLock for every add, remove, clear and iteration. Being a set, it
     * ignores a second registration of the same listener.
     */
    private final Set<DiagnosticUpdateListener> mDiagnosticUpdateListeners = new HashSet<DiagnosticUpdateListener>();
    private final Object mListenersLock = new Object();
    /**
     * Each of these sets is locked on itself in addDataPoint and clearDataPoints. Getters hand out
     * the same instances, so readers that iterate should hold the same monitor.
     */
    private final TreeSet<DiagnosticDataPoint> mDataPoints = new TreeSet<DiagnosticDataPoint>();
    private final TreeSet<ErrorDataPoint> mErrorDataPoints = new TreeSet<ErrorDataPoint>();
    private final TreeSet<BufferingDataPoint> mBufferingDataPoints = new TreeSet<BufferingDataPoint>();
    private final TreeSet<CdnSwitchedDataPoint> mCdnSwitchedDataPoints = new TreeSet<CdnSwitchedDataPoint>();
    private final TreeSet<ManifestRefreshDataPoint> mManifestRefreshDataPoints = new TreeSet<ManifestRefreshDataPoint>();
    /**
     * Every restart event is queued here. Each poll in getQueuedPlaybackEvent removes one, and
     * seeks clear the queue.
     */
    private final ConcurrentLinkedQueue<PlaybackEvent> mPlaybackEvents = new ConcurrentLinkedQueue<PlaybackEvent>();
    private final AtomicInteger mBufferingCount = new AtomicInteger(0);
    private final AtomicInteger mDecoderFrameDropCount = new AtomicInteger(0);
    private final AtomicInteger mRendererFrameDropCount = new AtomicInteger(0);
    /**
     * Set by some restart types and cleared by PlaybackStartEvent. While it is set, buffer starts
     * are neither plotted nor counted.
     */
    private volatile boolean mIsLiveRestartPending = false;
    private final VideoFragmentQualityCounter mVideoFragmentQualityCounter = new VideoFragmentQualityCounter();
    private EventDispatcher mContentEventBus = null;
    private final Handler mHandler;
    /**
     * Holds every posted notification Runnable until it runs, so shutdown can cancel the ones that
     * have not run yet.
     */
    private final List<Runnable> mUIListenersReferenceList;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final MediaQualityConfig mConfig;
    private long mPlayHeadInNanoseconds = 0;
    private ContentSessionContext mContext;
    private String mRendererScheme;
    private String mDrmScheme;
    private int mVideoQualityCount = 0;
    private int mAudioQualityCount = 0;
    private long mLastSubmittedVideoToNativeInNanoseconds = 0;
    private long mLastDownloadedInNanoseconds = 0;
    // If seek was done, the timestamp range of the next download is calculated based on
    // the seeked position(mMinTimeStampInNanoseconds to mMaxTimeStampInNanoseconds)
    private long mMinTimeStampInNanoseconds = 0;
    /**
     * Long.MAX_VALUE means the post-seek window has no upper bound.
     */
    private long mMaxTimeStampInNanoseconds = Long.MAX_VALUE;
    private int mLastVideoBitrate;
    private int mLastAudioBitrate;
    private double mFramesPerSecond = 0D;
    /**
     * Stays false until initialize runs, so fragment downloads that arrive before mContext is set
     * are ignored.
     */
    private boolean isStarted = false;

    private final TreeSet<AggregatedDataPoint> mAggregatedDataPoints = new TreeSet<AggregatedDataPoint>();

    /**
     * Constructs a new DiagnosticDataCollector.
     *
     * @param playbackEventTransport The event bus to listen on.
     * @param handler                The handler upon which to draw UI elements
     * @param listenersReferenceList the list of references to the UI listeners (the {@code Runnable}s that will be executed when notifying each
     *                               listener, so we can remove them in {@link #shutdown()}.
     * @param mediaQualityConfig     The {@link MediaQualityConfig} to use in this class.
     */
    DefaultDiagnosticDataCollector(final PlaybackEventTransport playbackEventTransport, final Handler handler,
            final List<Runnable> listenersReferenceList, final MediaQualityConfig mediaQualityConfig) {
        mHandler = handler;
        mPlaybackEventTransport = playbackEventTransport;
        // Registration happens here, before initialize, so playback events can already arrive
        // while mContext is still null.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mUIListenersReferenceList = listenersReferenceList;
        mConfig = mediaQualityConfig;
    }

    /**
     * Constructs a new DiagnosticDataCollector.
     *
     * @param playbackEventTransport The event bus to listen on.
     */
    public DefaultDiagnosticDataCollector(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        // The list must tolerate adds from event threads while shutdown iterates it. A
        // CopyOnWriteArrayList avoids ConcurrentModificationException there.
        this(playbackEventTransport, Handlers.getUIHandler(), new CopyOnWriteArrayList<Runnable>(), MediaQualityConfig.INSTANCE);
    }

    /**
     * Register for events on the {@link EventDispatcher}.
     *
     * @param contentEventBus registration for all {@link EventDispatcher} events here
     */
    @Override
    public void initialize(final EventDispatcher contentEventBus, final ContentSessionContext context) {
        mContentEventBus = contentEventBus;
        mContext = context;
        mContentEventBus.registerEventBusHandler(this);

        // Initialize quality count
        StreamIndex audioStream = context.getStreamSelections().getAudioStream();
        // The counts are the number of quality levels at the current consumption head. They are
        // computed once per initialize.
        mAudioQualityCount = audioStream.getSortedQualityLevels(
                context.getState().getConsumptionHead(audioStream.getIndex())).length;

        StreamIndex videoStream = context.getStreamSelections().getVideoStream();
        mVideoQualityCount = videoStream.getSortedQualityLevels(
                context.getState().getConsumptionHead(videoStream.getIndex())).length;

        // Clear data before start collecting
        clearDataPoints();

        // Indicator for diagnostics is started
        isStarted = true;
    }

    @Override
    public void shutdown() {
        // Holding the listeners lock means a running fragment handler or listener callback
        // finishes first. Anything that starts afterwards sees isStarted false.
        synchronized (mListenersLock) {
            // Indicator for diagnostics is stopped
            isStarted = false;

            if (mContentEventBus != null) {
                mContentEventBus.unregisterEventBusHandler(this);
            }

            // Unregister the current dispatcher
            mPlaybackEventTransport.unregisterEventBusHandler(this);

            // Clear everything in this instance
            clearDataPoints();

            // Remove any outstanding listeners
            for (final Runnable runnable : mUIListenersReferenceList) {
                // Only removes callbacks still waiting on the handler; ones that already ran are
                // unaffected.
                mHandler.removeCallbacks(runnable);
            }
            mUIListenersReferenceList.clear();

            mDiagnosticUpdateListeners.clear();
        }
    }

    @Override
    public ContentSessionContext getContext() {
        return mContext;
    }

    /**
     * Clear data points and all other caches when the seek event is started.
     * The timestamp range is used to find the first fragment downloaded after the seek.
     */
    @Subscribe
    public void handleSeekEvents(final SeekStartEvent seekStartEvent) {
        clearDataPoints();
        mPlayHeadInNanoseconds = 0;
        mLastSubmittedVideoToNativeInNanoseconds = 0;

        // The lower bound is |target − 5 s|. A target of 60 s gives 55 s, and a target of 2 s
        // gives 3 s.
        final long seekTargetNanoseconds = seekStartEvent.getTargetTime().getTotalNanoSeconds();
        // Upper bound example: the last download was at 80 s and the seek goes to 60 s, so the
        // window becomes [55 s, 80 s]. If the last download was before the target, there is no
        // upper bound.
        final long lastDownloadedInNanoseconds = mLastDownloadedInNanoseconds;
        // In order to cover the diagnostic graph from the beginning of the target position, add a margin to the search range.
        mMinTimeStampInNanoseconds = Math.abs(seekTargetNanoseconds - SEEK_MARGIN_IN_NANOSECONDS);

        // If the last downloaded fragment is already beyond the target position, the maximum timestamp among the downloaded is used for the
        // search range for the next download. Otherwise, long.max is used because the next search range upper limit value is not known.
        mMaxTimeStampInNanoseconds = mLastDownloadedInNanoseconds < seekTargetNanoseconds ? Long.MAX_VALUE : lastDownloadedInNanoseconds;

        // Posted so listeners redraw after the data was emptied.
        notifyListener();
    }

    @Subscribe
    public void handleStatusEvent(final StatusEvent statusEvent) {
        mPlayHeadInNanoseconds = statusEvent.getEventTimeStamp().getTotalNanoSeconds();
        // Zero here, as after a seek, turns off the buffer position calculation in the download
        // handler.
        mLastSubmittedVideoToNativeInNanoseconds = statusEvent.getLastSubmittedVideoToNativeInNanos();
        // These totals are cumulative, so they are set, not added.
        mDecoderFrameDropCount.set(statusEvent.getRendererPerformanceData().getTotalCodecDropNum());
        mRendererFrameDropCount.set(statusEvent.getRendererPerformanceData().getTotalRenderDropNum());
        notifyListener();
    }

    @Subscribe
    public void handleFpsStatusEvent(@Nonnull final ContentFpsEvent statusEvent) {
        mFramesPerSecond = statusEvent.getFramesPerSecond();
        notifyListener();
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded contentEventFragmentDownloaded) {
        synchronized (mListenersLock) {
            // Drops events after shutdown and before initialize, when mContext may be null.
            if (!isStarted) {
                DLog.logf("This event handler was/is being terminated. Skipping handleFragmentDownloadedEvent.");
                return;
            }

            final FragmentInformationHolder fragmentInformationHolder = contentEventFragmentDownloaded.getFragmentInformationHolder();
            // Init fragments are not plotted and do not consume the post-seek window.
            if (fragmentInformationHolder.isInitFragment()) {
                return;
            }

            final long presentationTimeInNanos = fragmentInformationHolder.getPresentationTimeInNanos();
            // Recorded even when the fragment is then skipped, because the next seek uses it as
            // its upper bound.
            mLastDownloadedInNanoseconds = presentationTimeInNanos;

            // A fragment outside the timestamp range set by the last seek is skipped
            final boolean skip;
            // Both bounds are inclusive.
            if (presentationTimeInNanos < mMinTimeStampInNanoseconds || presentationTimeInNanos > mMaxTimeStampInNanoseconds) {
                skip = true;
            } else {
                skip = false;
            }

            // After the seek event is fired, the value of MinTimeStamp based on the new seek position set.
            // After the fragment having the new seek position is detected, the maximum value is set to prepare for the next search.
            mMinTimeStampInNanoseconds = 0;
            // The window is checked only once. The first media fragment after a seek either passes
            // or is skipped, and every later fragment passes. For example, with a window of [55 s,
            // 80 s], a fragment at 82 s is skipped and the next one at 84 s is kept.
            mMaxTimeStampInNanoseconds = Long.MAX_VALUE;

            // when skipped this downloaded fragment
            if (skip) {
                DLog.logf("Skipping uri: %s, time: %s nanoseconds", fragmentInformationHolder, presentationTimeInNanos);
                return;
            }

            long currentPositionInNanos = mPlayHeadInNanoseconds;
            long bufferPositionInNanos = 0;
            long bufferEndPositionInNanos = 0;
            // Without a submitted position, both buffer values stay 0.
            if (0 != mLastSubmittedVideoToNativeInNanoseconds) {
                // Example: play head 10 s and last submitted 25 s gives a buffer of 15 s. A
                // fragment at 30 s then gives a buffer end of 5 s.
                bufferPositionInNanos = Math.abs(currentPositionInNanos - mLastSubmittedVideoToNativeInNanoseconds);
                bufferEndPositionInNanos = Math.abs(presentationTimeInNanos - mLastSubmittedVideoToNativeInNanoseconds);
            }

            final Optional<String> qualityLevelDescriptor;
            final Optional<Integer> videoStreamingBitrateCap;

            if (fragmentInformationHolder.isVideo()) {
                // Bitrate cap and descriptor come from the session's current quality and max
                // resolution, not from the fragment. The descriptor reads as "<band>-<quality>".
                final MediaQuality activeMediaQuality = mContext.getState().getMediaQuality();
                final VideoResolution videoResolution = mContext.getMaxResolution();
                final String fourCC = mContext.getStreamSelections().getVideoStream().getFourCC();
                videoStreamingBitrateCap = Optional.of(mConfig.getVideoStreamingBitrateCap(activeMediaQuality, videoResolution, fourCC));
                qualityLevelDescriptor =
                        Optional.of(String.format("%s-%s", videoResolution.getResolutionBand().toString(), activeMediaQuality));
            } else if (fragmentInformationHolder.isAudio()) {
                final StreamIndex audioStream = mContext.getStreamSelections().getAudioStream();
                // The level is looked up by this fragment's bitrate at the current consumption
                // head. The cast requires the audio stream's levels to be AudioQualityLevel.
                final AudioQualityLevel audioQualityLevel = (AudioQualityLevel) audioStream.getQualityLevelLessThanEqual(
                        mContext.getState().getConsumptionHead(audioStream.getIndex()),
                        fragmentInformationHolder.getBitrate());
                videoStreamingBitrateCap = Optional.absent();
                qualityLevelDescriptor = Optional.of(audioQualityLevel.getAudioFormat().toString());
            } else {
                // Fragments that are neither video nor audio carry no cap and no descriptor.
                videoStreamingBitrateCap = Optional.absent();
                qualityLevelDescriptor = Optional.absent();
            }

            final DiagnosticDataPoint diagnosticDataPoint = new DiagnosticDataPoint(
                    new TimeSpan(presentationTimeInNanos),
                    fragmentInformationHolder.getBitrate(),
                    videoStreamingBitrateCap,
                    qualityLevelDescriptor,
                    contentEventFragmentDownloaded.getBandwidthBitsPerSecond(),
                    contentEventFragmentDownloaded.getAveragedBandwidthBitsPerSecond(),
                    bufferPositionInNanos,
                    bufferEndPositionInNanos,
                    fragmentInformationHolder.getFragmentType(),
                    fragmentInformationHolder.getStreamType(),
                    contentEventFragmentDownloaded.getTimeToTheFirstByteInNanos());
            addDataPoint(mDataPoints, diagnosticDataPoint);

            // In case of QoE is not started, do not add aggregated data points.
            if ((mContext.getQoeEvaluator().isStarted()) && (fragmentInformationHolder.isVideo())) {
                // Only video fragments, and only while QoE is started. The point reuses the
                // fragment's presentation time so it lines up with the diagnostic series.
                final AggregatedDataPoint aggregatedDataPoint = new AggregatedDataPoint(
                        new TimeSpan(presentationTimeInNanos),
                        mContext.getQoeEvaluator().getCurrentQoeAggregator().getBandwidthBps(),
                        mContext.getQoeEvaluator().getCurrentQoeAggregator().getLatencyMillis(),
                        mContext.getQoeEvaluator().getQoeValue());
                addDataPoint(mAggregatedDataPoints, aggregatedDataPoint);
            }
        }
    }

    @Subscribe
    public void handleFragmentDownloadFailed(final RetriableContentEventError retriableContentEventError) {
        SmoothStreamingURI smoothStreamingURI = retriableContentEventError.getSmoothStreamingUri();
        // Without a URI there is nothing to place on the chart.
        if (smoothStreamingURI == null) {
            return;
        }
        addErrorDataPoint(smoothStreamingURI);
    }

    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent event) {
        // While a restart is pending, buffer starts are neither plotted nor counted.
        if (!mIsLiveRestartPending) {
            addBufferingDataPoint(event.getEventTimeStamp());
            // This count is never reset, not even by a seek or by initialize.
            mBufferingCount.addAndGet(1);
        }
    }

    @Subscribe
    public void handleStartPlaybackEvent(final PlaybackStartEvent event) {
        mRendererScheme = event.getRendererScheme();
        mDrmScheme = event.getDrmScheme();
        // Playback starting again ends any pending restart.
        mIsLiveRestartPending = false;
    }

    @Subscribe
    public void handleRestartPlaybackEvent(final PlaybackRestartEvent event) {
        final int type = event.getType();
        // Only these two type values set the pending flag. It stays set until the next
        // PlaybackStartEvent.
        if (type == 3 || type == 1) {
            mIsLiveRestartPending = true;
        }

        // Queued whatever the type, for listeners to drain.
        mPlaybackEvents.add(event);
        notifyListener();
    }

    @Subscribe
    public void handleCdnSwitchedEvent(final CdnSwitchedEvent event) {
        addCdnSwitchedDataPoint(
                event.getOldContentUrl().getCdnName(), event.getNewContentUrl().getCdnName(), event.getEventTimeStamp(), event.getFailoverRuleId());
        notifyListener();
    }

    @Subscribe
    public void handleVideoQualityChange(final VideoQualityChangeEvent event) {
        mLastVideoBitrate = event.getBitrate();
        notifyListener();
    }

    @Subscribe
    public void handleAudioQualityChange(final AudioQualityChangeEvent event) {
        mLastAudioBitrate = event.getBitrate();
        notifyListener();
    }

    @Subscribe
    public void handleFragmentConsumed(final ContentEventFragmentConsumed contentEventFragmentConsumed) {
        SmoothStreamingURI uri = contentEventFragmentConsumed.getURI();
        if (uri.isVideo()) {
            // Counts bitrates of consumed video fragments, not downloaded ones. Seeks do not clear
            // it.
            mVideoFragmentQualityCounter.addSample(uri.getQualityLevel().getBitrate());
        }
    }

    @Subscribe
    public void handleManifestRefreshEvent(@Nonnull final ManifestRefreshEvent manifestRefreshEvent) {
        Preconditions.checkNotNull(manifestRefreshEvent, "manifestRefreshEvent");
        addManifestRefreshDataPoint(manifestRefreshEvent.getEventTimeStamp());
    }

    /**
     * Each set is cleared under its own lock, so a reader can briefly see some sets emptied and
     * others not. Manifest refresh points, counters and the quality counter are kept.
     */
    private void clearDataPoints() {
        synchronized (mDataPoints) {
            mDataPoints.clear();
        }

        synchronized (mErrorDataPoints) {
            mErrorDataPoints.clear();
        }

        synchronized (mBufferingDataPoints) {
            mBufferingDataPoints.clear();
        }

        synchronized (mCdnSwitchedDataPoints) {
            mCdnSwitchedDataPoints.clear();
        }

        synchronized (mAggregatedDataPoints) {
            mAggregatedDataPoints.clear();
        }

        // The queue is concurrent and needs no extra lock.
        mPlaybackEvents.clear();
    }

    @Override
    public int getVideoQualityCount() {
        return mVideoQualityCount;
    }

    @Override
    public int getAudioQualityCount() {
        return mAudioQualityCount;
    }

    @Override
    public int getLastVideoBitrate() {
        return mLastVideoBitrate;
    }

    @Override
    public int getLastAudioBitrate() {
        return mLastAudioBitrate;
    }

    /**
     * Add a data point with error to the video chart.
     *
     * @param smoothStreamingURI a URI that hold information about the connecting fragment.
     */
    private void addErrorDataPoint(final SmoothStreamingURI smoothStreamingURI) {
        // Only media fragments of the video stream produce error points.
        if (!smoothStreamingURI.isVideo() || smoothStreamingURI.isInitFragment()) {
            return;
        }

        QualityLevel qualityLevel = smoothStreamingURI.getQualityLevel();
        if (qualityLevel == null) {
            return;
        }

        TimeSpan timeSpan = new TimeSpan(smoothStreamingURI.getPresentationTimeInNanos());
        ErrorDataPoint errorDataPoint = new ErrorDataPoint(timeSpan, qualityLevel.getBitrate());
        addDataPoint(mErrorDataPoints, errorDataPoint);
    }

    private void addBufferingDataPoint(final TimeSpan timeStamp) {
        BufferingDataPoint bufferingDataPoint = new BufferingDataPoint(timeStamp);
        addDataPoint(mBufferingDataPoints, bufferingDataPoint);
    }

    private void addCdnSwitchedDataPoint(final String oldCdn, final String newCdn, final TimeSpan timeStamp, final String failoverRuleId) {
        final CdnSwitchedDataPoint cdnSwitchedDataPoint = new CdnSwitchedDataPoint(timeStamp, oldCdn, newCdn, failoverRuleId);
        addDataPoint(mCdnSwitchedDataPoints, cdnSwitchedDataPoint);
    }

    private void addManifestRefreshDataPoint(@Nonnull final TimeSpan timeSpan) {
        Preconditions.checkNotNull(timeSpan, "timeSpan");
        final ManifestRefreshDataPoint manifestRefreshDataPoint = new ManifestRefreshDataPoint(timeSpan);
        addDataPoint(mManifestRefreshDataPoints, manifestRefreshDataPoint);
    }

    /**
     * Handles adding the provided {@code DataPoint} to the collection of existing points, and dropping
     * older points if the collection would exceed {@code DATA_CAPACITY}.
     *
     * @param dataPoints the target collection of data points where the {@code DataPoint} should be added.
     * @param dataPoint the {@code DataPoint} to add to the collection.
     * @param <T> type of {@code DataPoint} that the collection should accept. (Use {@code DataPoint} to be more permissive.)
     */
    private <T extends DataPoint> void addDataPoint(final TreeSet<T> dataPoints, final T dataPoint) {
        synchronized (dataPoints) {
            // contains uses the set's ordering. A point that compares equal to a stored one is
            // dropped, the stored one is kept, and no notification is posted.
            if (dataPoints.contains(dataPoint)) {
                return;
            }
            dataPoints.add(dataPoint);
            // Trims from the low end of the ordering. For example, a 501st point removes one,
            // leaving 500.
            while (dataPoints.size() > DATA_CAPACITY) {
                dataPoints.pollFirst();
            }
        }

        // Posted after the set's lock is released.
        notifyListener();
    }

    /**
     * Occurs when a new data point was added. Notify all the listeners on the new data.
     * <p>
     * In order to ensure that all the listeners get notified, each listener is wrapped in a {@code Runnable} and added to
     * {@link #mHandler}. This prevents the notification from running on the Thread that triggered this method prior to
     * the time at which the added data point was actually registered and ready to be displayed.
     */
    private void notifyListener() {
        // Every call posts a new Runnable. It runs on the handler's thread under mListenersLock,
        // so it never interleaves with shutdown or with listener registration.
        final Runnable uiListenersCaller = new Runnable() {
            @Override
            public void run() {
                synchronized (mListenersLock) {
                    mUIListenersReferenceList.remove(this);
                    for (DiagnosticUpdateListener listener : mDiagnosticUpdateListeners) {
                        listener.diagnosticDataUpdated(DefaultDiagnosticDataCollector.this);
                    }
                }
            }
        };
        // Added before posting, so shutdown can cancel it even if it has not run.
        mUIListenersReferenceList.add(uiListenersCaller);
        mHandler.post(uiListenersCaller);
    }

    @Override
    public long getPlayHeadInNanos() {
        return mPlayHeadInNanoseconds;
    }

    @Override
    public double getFramesPerSecond() {
        return mFramesPerSecond;
    }

    @Override
    public int getBufferingCount() {
        return mBufferingCount.get();
    }

    @Override
    @Nullable
    public String getRendererScheme() {
        return mRendererScheme;
    }

    @Override
    @Nullable
    public String getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter() {
        return mVideoFragmentQualityCounter;
    }

    @Override
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints() {
        // This is the live set, not a snapshot. Iterate it while synchronized on it.
        return mDataPoints;
    }

    @Override
    public TreeSet<ErrorDataPoint> getErrorDataPoints() {
        return mErrorDataPoints;
    }

    @Override
    public TreeSet<BufferingDataPoint> getBufferingDataPoints() {
        return mBufferingDataPoints;
    }

    @Override
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints() {
        return mCdnSwitchedDataPoints;
    }

    @Override
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints() {
        return mAggregatedDataPoints;
    }

    @Override
    @Nonnull
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints() {
        Preconditions.checkNotNull(mManifestRefreshDataPoints, "mManifestRefreshDataPoints");
        return mManifestRefreshDataPoints;
    }

    @Override
    public void registerDiagnosticUpdateListener(@Nonnull final DiagnosticUpdateListener diagnosticUpdateListener) {
        synchronized (mListenersLock) {
            mDiagnosticUpdateListeners.add(Preconditions.checkNotNull(diagnosticUpdateListener, "listener"));
        }
    }

    @Override
    public void unregisterDiagnosticUpdateListener(@Nonnull final DiagnosticUpdateListener diagnosticUpdateListener) {
        synchronized (mListenersLock) {
            mDiagnosticUpdateListeners.remove(Preconditions.checkNotNull(diagnosticUpdateListener, "listener"));
        }
    }

    /**
     * @return the next queued {@link PlaybackEvent}, or NULL if there is none.
     */
    @Override
    @Nullable
    public PlaybackEvent getQueuedPlaybackEvent() {
        // Non-blocking and removing. Each event reaches only the first caller that polls it.
        return mPlaybackEvents.poll();
    }

    @Override
    public int getTotalDecoderDroppedCount() {
        return mDecoderFrameDropCount.get();
    }

    @Override
    public int getTotalRendererDroppedCount() {
        return mRendererFrameDropCount.get();
    }
}
