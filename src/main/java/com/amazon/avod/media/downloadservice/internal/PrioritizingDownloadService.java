package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.executors.TimeoutScheduledExecutor;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Client download service which prioritizes download requests.
 *
 */
public class  PrioritizingDownloadService implements DownloadService {
    private static final String DOWNLOAD_SERVICE_NAME = "AIV.Player.DownloadService";
    private final int mDownloadServiceMaxConcurrentDownloads;
    /**
     * Futures in this map count toward mDownloadServiceMaxConcurrentDownloads. Futures in the
     * immediate map below do not.
     */
    private final Map<DownloadRequest, ScheduledFuture> mConcurrencyLimitedRunningRequests = Maps.newConcurrentMap();
    private final Map<DownloadRequest, ScheduledFuture> mImmediatelyDispatchedRunningRequests
            = Maps.newConcurrentMap();
    private final DownloadCallableFactory mCallableFactory;
    private final DownloadThrottle mDownloadThrottle;
    private final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;
    /**
     * Both maps are concurrent, but size checks followed by puts and removals across both maps
     * must happen atomically, so they are done under this lock.
     */
    private final Object mRunningRequestsLock = new Object();
    /**
     * Completion callback for every dispatched request. Both maps are cleared, the freed slot is
     * refilled and bandwidth is logged under the lock. Listener calls happen after the lock is
     * released, so a slow listener never blocks submits or cancels.
     */
    final DownloadCompletedListener mCallbackInvoker = new DownloadCompletedListener() {
        @Override
        public void onDownloadComplete(final DownloadRequest request, final DownloadStatistics statistics) {
            Future future;
            synchronized (mRunningRequestsLock) {
                Future concurrencyLimitedRequest = mConcurrencyLimitedRunningRequests.remove(request);
                Future immediateRequest = mImmediatelyDispatchedRunningRequests.remove(request);
                mDownloadServiceStatsTracker.updateBandwidthStatistics(statistics);
                // Refilling must come after the removals above, so that this request's slot counts
                // as free.
                updateRunningRequests();
                tryLogBandwidth();
                // We care about the first not-null future. We care about both
                // because the request could be made both by scheduler and queue.
                future = (concurrencyLimitedRequest != null)
                        ? concurrencyLimitedRequest
                        : immediateRequest;
            }
            // A null future means a cancel path already removed the request and handled its
            // notification, so nothing further is reported here.
            if (future != null) {
                DownloadListener listener = request.getListener();
                try {
                    future.get();
                    listener.onSuccess(request, statistics);
                } catch (ExecutionException e) {
                    // The task's own exception is passed on when the cause is an Exception. When
                    // the cast gives null, as for an Error cause, the ExecutionException itself is
                    // reported.
                    listener.onFailure(request, MoreObjects.firstNonNull(CastUtils.castTo(e.getCause(), Exception.class), e), statistics);
                } catch (InterruptedException e) {
                    listener.onFailure(request, e, statistics);
                } catch (CancellationException e) {
                    /* no need to notify listeners on cancellation */
                }
            }
        }
    };

    private final TimeoutScheduledExecutor mScheduler;
    private final DownloadServiceQueue mQueuedRequests;
    private final Stopwatch mStopwatch;
    private final TimeSpan mLogInterval;
    /**
     * Used when secondary downloads are disabled. A cancelled running request goes back into the
     * queue through the non-immediate path.
     */
    private final VoidFunction<DownloadRequest> andReenqueue = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest request) {
            submitDownloadRequest(request);
        }
    };
    
    /**
     * Used by cancelAuxiliaryDownloadRequests to report each cancelled running request.
     */
    private final VoidFunction<DownloadRequest> andNotify = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest request) {
            request.getListener().onCancel(request);
        }
    };

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop is iterating.
     * Adding the same listener twice has no effect.
     */
    private final Set<GlobalEventListener> mListeners = new CopyOnWriteArraySet<GlobalEventListener>();
    private final boolean mAllowImmediateDownloads;

    /**
     * Retrieves a reference to the singleton for this service.
     */
    @Nonnull
    public static PrioritizingDownloadService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates a new {@link PrioritizingDownloadService} that uses the provided {@code callableFactory} to
     * generate the {@link DownloadCallable} executed by the scheduled executor.
     *
     * @param callableFactory a non-null {@link DownloadCallableFactory}
     * @param downloadThrottle a non-null {@link DownloadThrottle}
     * @param downloadStatsTracker a non-null {@link DownloadServiceStatisticsTracker}
     * @param queuedRequests a non-null {@link DownloadServiceQueue}
     * @param scheduledExecutor a non-null {@link TimeoutScheduledExecutor} to schedule download tasks on
     * @param logInterval a non-null {@link TimeSpan} specifying the interval between periodic logs of
     *                    {@link #tryLogBandwidth()}
     * @param ticker a non-null {@link Ticker}
     * @param allowImmediateDownloads whether download requests submitted with immediate flag will be downloaded immediately.
     * @param downloadServiceMaxConcurrentDownloads regulates how many queued requests are
     *                    submitted to the executor.
     */
    PrioritizingDownloadService(@Nonnull final DownloadCallableFactory callableFactory,
                                @Nonnull final DownloadThrottle downloadThrottle,
                                @Nonnull final DownloadServiceStatisticsTracker downloadStatsTracker,
                                @Nonnull final DownloadServiceQueue queuedRequests,
                                @Nonnull final TimeoutScheduledExecutor scheduledExecutor,
                                @Nonnull final TimeSpan logInterval,
                                @Nonnull final Ticker ticker,
                                final boolean allowImmediateDownloads,
                                final int downloadServiceMaxConcurrentDownloads) {
        this.mCallableFactory = Preconditions.checkNotNull(callableFactory, "callableFactory");
        this.mDownloadThrottle = Preconditions.checkNotNull(downloadThrottle, "downloadThrottle");
        this.mDownloadServiceStatsTracker = Preconditions.checkNotNull(downloadStatsTracker, "downloadStatisticsTracker");
        this.mQueuedRequests = Preconditions.checkNotNull(queuedRequests, "downloadServiceQueue");
        this.mLogInterval = Preconditions.checkNotNull(logInterval, "logInterval");
        this.mScheduler = Preconditions.checkNotNull(scheduledExecutor, "scheduledExecutor");
        // The stopwatch starts unstarted. The first completion starts it, so the first log line
        // appears only after a later completion once more than one interval has passed.
        this.mStopwatch = Stopwatch.createUnstarted(ticker);
        this.mAllowImmediateDownloads = allowImmediateDownloads;
        this.mDownloadServiceMaxConcurrentDownloads = downloadServiceMaxConcurrentDownloads;
    }

    /**
     * Creates a new {@link PrioritizingDownloadService} that uses the provided {@code config} to configure the
     * download service behavior and a new {@link DownloadServiceStatisticsTracker} to track statistics.
     *
     * @param config a {@link DownloadServiceConfig}
     */
    PrioritizingDownloadService(@Nonnull final DownloadServiceConfig config) {
        this(config, new DownloadServiceStatisticsTracker(config.getBandwidthAverageCount()));
    }

    /**
     * Creates a new {@link PrioritizingDownloadService} that uses the provided {@link DownloadServiceConfig} and
     * {@link DownloadServiceStatisticsTracker}.
     *
     * @param config a non-null {@link DownloadServiceConfig}
     * @param downloadStatsTracker a non-null {@link DownloadServiceStatisticsTracker}
     */
    PrioritizingDownloadService(@Nonnull final DownloadServiceConfig config, 
                                @Nonnull final DownloadServiceStatisticsTracker downloadStatsTracker) {
        // One statistics tracker is shared by the throttle, the queue and this service. Bandwidth
        // and buffer updates therefore reach both throttle delays and queue dispatch.
        this(new DownloadCallableFactory(config),
             new DownloadThrottle(config.getMaxBackgroundThrottleDelay(), config.getBackgroundThrottleFactor(), downloadStatsTracker),
             downloadStatsTracker,
            new DownloadServiceQueue(config.getPrimaryBufferBeforeSecondaryDownloads(), downloadStatsTracker),
            new TimeoutScheduledExecutor(DOWNLOAD_SERVICE_NAME,
                                         config.getDownloadServiceTheadPoolSize(),
                                         config.getDownloadServiceThreadPoolCoreThreadKeepAliveTime().getTotalMilliseconds(),
                                         config.getDownloadServiceTimeoutSweepCadence().getTotalMilliseconds()),
            config.getBandwidthLogTimeIntervalSeconds(),
            Tickers.androidTicker(),
            config.allowImmediateDownloads(),
            config.getDownloadServiceMaxConcurrentDownloads());
    }

    /**
     * Creates a new service with the default configuration; used by the singleton.
     */
    public PrioritizingDownloadService() {
        this(DownloadServiceConfig.INSTANCE);
    }

    @Override
    public void submitDownloadRequest(final DownloadRequest downloadRequest, boolean immediate) {
        // Immediate requests skip the queue and the concurrency limit, but only when the config
        // allows it. Otherwise they fall through to the queued path.
        if (mAllowImmediateDownloads && immediate) {
            synchronized (mRunningRequestsLock) {
                DownloadCallable downloadCallable = mCallableFactory.newDownloadCallable(mCallbackInvoker, downloadRequest);
                ScheduledFuture<?> downloadRequestCallableFuture =
                        mScheduler.schedule(downloadCallable, mDownloadThrottle.getDelayMillis(downloadRequest.getPriority().getApprxSizeBytes()), TimeUnit.MILLISECONDS);
                mImmediatelyDispatchedRunningRequests.put(downloadRequest, downloadRequestCallableFuture);
            }
        } else {
            mQueuedRequests.enqueue(downloadRequest);
            updateRunningRequests();
        }
    }

    private void submitDownloadRequest(@Nonnull final DownloadRequest downloadRequest) {
        // Always takes the queued path, even when immediate downloads are allowed.
        submitDownloadRequest(downloadRequest, false);
    }

    @Override
    public void cancelDownloadRequest(final DownloadRequest downloadRequest) {
        boolean cancelled;
        synchronized (mRunningRequestsLock) {
            Future concurrencyLimitedDownloadRequest = mConcurrencyLimitedRunningRequests.remove(downloadRequest);
            Future immediateDownloadRequest = mImmediatelyDispatchedRunningRequests.remove(downloadRequest);

            // We care about the first not-null request. We care about both
            // because the request could be made both by scheduler and queue.
            Future runningRequest = (concurrencyLimitedDownloadRequest != null)
                    ? concurrencyLimitedDownloadRequest
                    : immediateDownloadRequest;

            if (runningRequest != null) {
                // Attempt to cancel running request.
                cancelled = runningRequest.cancel(true);
            } else {
                // Attempt to remove request from queue.
                cancelled = mQueuedRequests.remove(downloadRequest);
            }
        }

        // If we were able to cancel the download, we should notify listener.
        if (cancelled) {
            // onCancel is called outside the lock.
            downloadRequest.getListener().onCancel(downloadRequest);
        }
    }

    @Override
    public void updatePrimaryContentBufferInNanos(final long primaryContentBufferInNanos) {
        mDownloadServiceStatsTracker.updateBufferLengthInNanos(primaryContentBufferInNanos);
        // The queue was built with this tracker, so a new buffer length can change what the queue
        // releases. Free slots are refilled right away.
        updateRunningRequests();
    }

    @Override
    public BandwidthStatistics getBandwidthStatistics() {
        return mDownloadServiceStatsTracker.getBandwidthStatistics();
    }

    @Override
    public void restrictBackgroundDownloads(final boolean restrictBackgroundDownloads) {
        mQueuedRequests.restrictBackgroundDownloads(restrictBackgroundDownloads);
        updateRunningRequests();
    }

    @Override
    public boolean isThrottling() {
        return mDownloadThrottle.isThrottling();
    }

    @Override
    public void setThrottling(final boolean enableThrottling) {
        // This only affects delays computed for requests scheduled from now on.
        mDownloadThrottle.setThrottling(enableThrottling);
    }

    /**
     * Updates the enabled state for secondary downloads and returns any requests cancelled as a result of the state
     * change.
     *
     * @param enable specifies whether to enable secondary download requests
     * @return a {@link Collection} of {@link DownloadRequest}s cancelled as a result of the state change
     */
    @Nonnull
    @Override
    public Collection<DownloadRequest> enableSecondaryDownloads(final boolean enable, final boolean notify) {
        final Collection<DownloadRequest> cancelled = Lists.newArrayList();
        // The queue is switched to the new state before running auxiliary requests are
        // re-enqueued, so those requests land in a queue that already has secondary downloads
        // disabled.
        mQueuedRequests.enableSecondaryDownloads(enable);

        // If we disabled secondary requests we need to ensure that any
        // AUXILIARY tier requests that have already been dispatched are cancelled.
        if (!enable) {
            DLog.logf("Disabling secondary requests, checking for running requests to cancel...");
            // Running AUXILIARY requests are put back in the queue rather than reported as
            // cancelled to their listeners. They are still returned to the caller.
            cancelled.addAll(cancelRunningAuxiliaryRequests(andReenqueue));
            // Refills the slots freed by the auxiliary cancellations.
            updateRunningRequests();
        }
        // Notify all listeners.
        for (final GlobalEventListener listener : mListeners) {
            listener.onSecondaryDownloadsEnabledStateChange(enable, notify);
        }
        return cancelled;
    }

    /**
     * Cancels all pending and running auxiliary requests and notifies their listeners.
     *
     * @return a {@link Collection} of the running {@link DownloadRequest}s that were cancelled
     */
    @Nonnull
    @Override
    public Collection<DownloadRequest> cancelAuxiliaryDownloadRequests() {
        final Collection<DownloadRequest> cancelled = Lists.newArrayList();

        synchronized (mRunningRequestsLock) {
            // Cancel all queued AUXILIARY requests
            for (final DownloadRequest request : mQueuedRequests.dequeue(PriorityTier.AUXILIARY)) {
                DLog.logf("Cancelling AUXILIARY request %s", request.getUrl());
                request.getListener().onCancel(request);
            }
            // Cancel all running AUXILIARY requests.
            cancelled.addAll(cancelRunningAuxiliaryRequests(andNotify));
            return cancelled;
        }
    }

    @Override
    public void addListener(@Nonnull final GlobalEventListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void removeListener(@Nonnull final GlobalEventListener listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public boolean areSecondaryDownloadsEnabled() {
        return mQueuedRequests.areSecondaryDownloadsEnabled();
    }

    /**
     * Updates all {@link DownloadRequest}s currently executing by the scheduler. Will move queued requests to the
     * scheduler if needed, bounded by {@link #mDownloadServiceMaxConcurrentDownloads}.
     */
    private void updateRunningRequests() {
        synchronized (mRunningRequestsLock) {
            // Add requests to executing list until it is full or the queue is empty
            while (mConcurrencyLimitedRunningRequests.size() < mDownloadServiceMaxConcurrentDownloads) {
                // Null means nothing in the queue is currently eligible to run.
                DownloadRequest nextDownloadRequest = mQueuedRequests.dequeue();
                if (nextDownloadRequest == null) {
                    // Nothing to dispatch.
                    break;
                }

                DownloadCallable downloadCallable = mCallableFactory.newDownloadCallable(mCallbackInvoker, nextDownloadRequest);
                ScheduledFuture<?> downloadRequestCallableFuture =
                        mScheduler.schedule(downloadCallable, mDownloadThrottle.getDelayMillis(nextDownloadRequest.getPriority().getApprxSizeBytes()), TimeUnit.MILLISECONDS);
                mConcurrencyLimitedRunningRequests.put(nextDownloadRequest, downloadRequestCallableFuture);
            }
        }
    }

    /**
     * Logs bandwidth if running and interval elapsed since last periodic call; if not running activates the
     * periodic interval internal stopwatch.
     */
    private void tryLogBandwidth() {
        // The stopwatch has its own monitor because it is not thread-safe. This method is also
        // called while mRunningRequestsLock is held.
        synchronized (mStopwatch) {
            if (mStopwatch.isRunning()) {
                if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mLogInterval.getTotalMilliseconds()) {
                    DLog.logf("Application Bandwidth Observation: %s", mDownloadServiceStatsTracker.getBandwidthStatistics());
                    // Restarts the interval so that logging happens at most once per interval.
                    mStopwatch.reset().start();
                }
            } else {
                mStopwatch.start();
            }
        }
    }

    /**
     * Cancels all running auxiliary requests and invokes the function to apply to each. Note: Auxiliary
     * requests in the queue are not cancelled by this method.
     */
    private Collection<DownloadRequest> cancelRunningAuxiliaryRequests(final VoidFunction<DownloadRequest> apply) {
        final Collection<DownloadRequest> cancelled = Lists.newArrayList();
        synchronized (mRunningRequestsLock) {
            // The map is a ConcurrentHashMap, so removing entries during this loop throws no
            // ConcurrentModificationException. The iterator is weakly consistent. When apply
            // re-enqueues a request, it re-enters this lock through updateRunningRequests, which
            // is allowed because Java monitors are reentrant.
            for (final DownloadRequest runningRequest : mConcurrencyLimitedRunningRequests.keySet()) {
                PriorityTier tier = runningRequest.getPriority().getTier();
                if (tier == PriorityTier.AUXILIARY) {
                    Future future = mConcurrencyLimitedRunningRequests.remove(runningRequest);
                    DLog.logf("Cancelling %s download request for %s", tier, runningRequest.getUrl());
                    // cancel returns false when the task has already finished. The entry is still
                    // removed from the map, but apply is skipped and the request is not returned.
                    if (future != null && future.cancel(true)) {
                        apply.apply(runningRequest);
                        cancelled.add(runningRequest);
                    }
                }
            }
            return cancelled;
        }
    }

    /**
     * Handles the singleton initialization for this service.
     */
    public static final class SingletonHolder {
        /**
         * The JVM initializes the holder class on first access, so the instance is created lazily,
         * exactly once, and with thread safety.
         */
        static final PrioritizingDownloadService INSTANCE = new PrioritizingDownloadService();
    }

    /**
     * Implements functionality to be applied to an object.
     *
     * @param <T> the type to be transformed
     */
    private interface VoidFunction<T> {
        void apply(final T t);
    }

    /**
     * Factory class for {@link DownloadCallable} instances.
     */
    static class DownloadCallableFactory {
        private final DownloadServiceConfig mConfig;

        /**
         * Creates a new {@link PrioritizingDownloadService.DownloadCallableFactory} configured with {@code config}
         * that will be passed to all constructed {@link DownloadCallable} instances.
         *
         * @param config a non-null {@link DownloadServiceConfig}
         */
        public DownloadCallableFactory(@Nonnull final DownloadServiceConfig config) {
            mConfig = Preconditions.checkNotNull(config, "config");
        }

        /**
         * Creates a new {@link DownloadCallable} from the provided parameters.
         *
         * @param completedListener the {@link DownloadCompletedListener} to invoke upon completion of the download call
         * @param downloadRequest the {@link DownloadRequest} to create the network request from
         * @return a new {@link DownloadCallable} instance with the provided values
         */
        @Nonnull
        public DownloadCallable newDownloadCallable(final DownloadCompletedListener completedListener,
                final DownloadRequest downloadRequest) {
            // Every callable receives the same config instance.
            return new DownloadCallable(completedListener, downloadRequest, mConfig);
        }
    }
}
