/*
 * Keeps a persisted set of cache records for video titles, hands the download executor its next
 * item and evicts records that expire or must make room. cacheTitle and cacheTitleList create or
 * refresh records, and evict and clearCache mark or remove them; each of these then calls
 * refreshCurrentTask on the DownloadExecutor. That executor is started with this object as its
 * DownloadQueue: it pulls work through getNextItem and reports progress back through updateItem.
 * Every read or change of the persisted records happens under one read-write lock. getNextItem
 * serves DELETE_IMMEDIATELY records before QUEUED ones, lets an admittance policy gate downloads,
 * and retries ERRORED records when both queues are empty. A single-thread scheduled executor runs
 * the periodic TTL expiry checks, the TTL evictions found by queries and the deferred restarts of
 * background caching.
 */
package com.amazon.avod.media.contentcache.internal;

import android.content.Context;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.db.DBCachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.admittance.AdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.AdmittancePolicyResult;
import com.amazon.avod.media.contentcache.internal.admittance.BackgroundCacheRequestAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.BooleanAndAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.DiskSpaceMonitoringAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.ForegroundApplicationAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.LiveCacheAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.RecordCountingAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.executor.DownloadExecutor;
import com.amazon.avod.media.contentcache.internal.executor.DownloadQueue;
import com.amazon.avod.media.contentcache.internal.queueing.DefaultQueueingPolicy;
import com.amazon.avod.media.contentcache.internal.queueing.QueueingPolicy;
import com.amazon.avod.media.contentcache.internal.retry.AttemptBasedRetryPolicy;
import com.amazon.avod.media.contentcache.internal.retry.RetryPolicy;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.PlaybackExtras;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.perf.config.PlaybackPerfConfig;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * This serves as a thin facade/entry point class to manage all the components
 * that actually execute the cache management mechanism
 *
 */
@Singleton
public class PrioritizingVideoCacheManager
    implements VideoCacheManager, DownloadQueue
{
    private static final String DOWNLOAD_EXECUTOR_NAME = "AIV.Player.VideoCacheManager_DownloadExecutor";
    private static final String CACHE_EXPIRY_EXECUTOR_NAME = "AIV.Player.VideoCacheManager_CacheExpiryExecutor";
    /**
     * Guards every read and change of mPersistence. getNextItem takes the write side even though
     * it only picks an item, because it can requeue, tombstone or retry records on the way. The
     * lock is reentrant, so getNextItem can call updateItem and itself again while already holding
     * it.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private final DownloadExecutor mDownloadExecutor;
    private final CachedContentPersistence mPersistence;
    private final QueueingPolicy mQueueingPolicy;
    private final AdmittancePolicy mAdmittancePolicy;
    private final RetryPolicy mRetryPolicy;
    private final CacheConfig mConfig;
    private final JitterCacheConfig mJitterCacheConfig;
    private final ContentStore mContentStore;
    /**
     * Formats the download time and current time into the notes attached to TTL eviction metrics.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private final ScheduledExecutorService mExecutor;
    private final boolean mIsRecordExpiryValidationEnabled;
    /**
     * True while a deferred restart is pending on mExecutor. scheduleDeferredExecution sets it
     * with compareAndSet and mDelayCacheExecutionRunnable clears it, so at most one deferral is
     * outstanding at a time.
     */
    private final AtomicBoolean mCacheDelayedTaskSet = new AtomicBoolean(false);
    private final Random mRandom;
    /**
     * Measures the time since the last cache metrics report. tryReportCacheMetrics reads and
     * resets it inside a block synchronized on this object.
     */
    private final Stopwatch mStopwatch;
    private final LiveCache mLiveCache;
    private final StandaloneEventReporter mStandaloneEventReporter;
    /**
     * Trace for the current write-lock hold. It is opened after the lock is taken and closed
     * before the lock is released, and it is null when no trace is open.
     */
    private TraceKey mWriteLockTraceKey = null;
    private TraceKey mReadLockTraceKey = null;
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;

    /**
     * Injection entry point. It builds a database-backed persistence from the context, uses the
     * singleton cache configs, and creates a standalone event reporter whose name has a random
     * UUID suffix. It then delegates to the constructor that wires the default components.
     */
    @Inject
    public PrioritizingVideoCacheManager(final BaseDrmSystem drm,
                                         final Context context,
                                         final ContentSessionFactory contentSessionFactory,
                                         final FileSystem fileSystem,
                                         final ContentStore contentStore,
                                         final QoSEventManagerFactory qosEventManagerFactory,
                                         final ContentUrlFetcher urlFetcher,
                                         final QosEventReporterFactory qosEventReporterFactory,
                                         final PlaybackNativeLibrariesLoader librariesLoader,
                                         final RendererSchemeController rendererSchemeController,
                                         final ClientCacheConfig clientCacheConfig)
    {
        this(contentStore,
             fileSystem,
             drm,
             contentSessionFactory,
             qosEventManagerFactory,
             urlFetcher,
             rendererSchemeController,
             CacheConfig.INSTANCE,
             JitterCacheConfig.INSTANCE,
             new DBCachedContentPersistence(context),
             context,
             qosEventReporterFactory.newStandaloneEventReporter(
                     String.format("CacheEviction%s", UUID.randomUUID().toString())),
             librariesLoader,
             LiveCache.getInstance(),
             clientCacheConfig);
    }

    /**
     * Wires the default collaborators around the given persistence and configs. The same
     * persistence object is shared by the manager and by the record-counting and disk-space
     * admittance policies.
     */
    private PrioritizingVideoCacheManager(final ContentStore contentStore,
                                          final FileSystem fileSystem,
                                          final BaseDrmSystem drm,
                                          final ContentSessionFactory contentSessionFactory,
                                          final QoSEventManagerFactory qosEventManagerFactory,
                                          final ContentUrlFetcher urlFetcher,
                                          final RendererSchemeController rendererSchemeController,
                                          final CacheConfig config,
                                          final JitterCacheConfig jitterConfig,
                                          final CachedContentPersistence persistance,
                                          final Context context,
                                          final StandaloneEventReporter standaloneEventReporter,
                                          final PlaybackNativeLibrariesLoader librariesLoader,
                                          @Nonnull final LiveCache liveCache,
                                          final ClientCacheConfig clientCacheConfig)
    {
        // The five admittance policies are combined into one by BooleanAndAdmittancePolicy. The
        // expiry executor has one thread, so TTL checks, TTL evictions and deferred restarts run
        // one at a time on it.
        this(
            new DownloadExecutor(drm,
                                 contentStore,
                                 contentSessionFactory,
                                 DOWNLOAD_EXECUTOR_NAME,
                                 qosEventManagerFactory,
                                 urlFetcher,
                                 rendererSchemeController,
                                 liveCache),
            persistance,
            config,
            jitterConfig,
            contentStore,
            new DefaultQueueingPolicy(config),
            new BooleanAndAdmittancePolicy(ImmutableList.of(
                new ForegroundApplicationAdmittancePolicy(context),
                new RecordCountingAdmittancePolicy(config, persistance),
                new DiskSpaceMonitoringAdmittancePolicy(config, persistance, fileSystem, clientCacheConfig),
                new BackgroundCacheRequestAdmittancePolicy(jitterConfig),
                new LiveCacheAdmittancePolicy(liveCache))),
            new AttemptBasedRetryPolicy(config),
            ScheduledExecutorBuilder
                .newBuilder(CACHE_EXPIRY_EXECUTOR_NAME)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(TraceLevel.DEBUG)
                .build(),
            standaloneEventReporter,
            librariesLoader,
            new Random(),
            Tickers.androidTicker(),
            liveCache
        );
    }

    /**
     * Test-visible constructor that receives every collaborator. It starts the download executor
     * and schedules the first expiry checks before it returns.
     */
    @VisibleForTesting
    /* package */PrioritizingVideoCacheManager(final DownloadExecutor downloadExecutor,
                                               final CachedContentPersistence persistence,
                                               final CacheConfig config,
                                               final JitterCacheConfig jitterConfig,
                                               final ContentStore contentStore,
                                               final QueueingPolicy queueingPolicy,
                                               final AdmittancePolicy admittancePolicy,
                                               final RetryPolicy retryPolicy,
                                               final ScheduledExecutorService executor,
                                               final StandaloneEventReporter standaloneEventReporter,
                                               final PlaybackNativeLibrariesLoader libLoader,
                                               final Random random,
                                               @Nonnull final Ticker ticker,
                                               @Nonnull final LiveCache liveCache)
    {
        mPersistence = persistence;
        mQueueingPolicy = queueingPolicy;
        mAdmittancePolicy = admittancePolicy;
        mRetryPolicy = retryPolicy;
        mConfig = config;
        mJitterCacheConfig = jitterConfig;
        mContentStore = contentStore;
        mDownloadExecutor = downloadExecutor;
        // Hands this object to the executor as its queue. From here on, the executor may call
        // getNextItem and updateItem.
        mDownloadExecutor.start(this);
        mStandaloneEventReporter = standaloneEventReporter;
        mExecutor = executor;
        // Field initializers run before this constructor body, so the runnable already exists at
        // this point. It runs its first check at once and then reschedules itself.
        executor.schedule(mVodExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        if (mConfig.isLiveCachePeriodicExpiryCheckEnabled()) {
            // Periodic live-cache expiry checks run only when the config enables them. VOD checks
            // always run.
            executor.schedule(mLiveExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        }
        // The flag is read once here, so queryFor keeps this setting for the lifetime of the
        // instance.
        mIsRecordExpiryValidationEnabled = mConfig.isRecordExpiryValidationEnabled();
        mLibrariesLoader = libLoader;
        mRandom = random;
        // The stopwatch starts now, so the first periodic metrics report waits one full reporting
        // interval.
        mStopwatch = Stopwatch.createStarted(ticker);
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    /**
     * Changes the executor's enabled flag under the write lock. If waitForInitialization returns
     * false, the executor's setting is left unchanged.
     */
    @Override
    public void setCachingIsEnabled(final boolean enable) {
        acquireWriteLock();
        try {
            if (mLibrariesLoader.waitForInitialization()) {
                mDownloadExecutor.setDownloadIsEnabled(enable);
            }
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void clearCache() {
        // report the cache usage and the number of titles cached before clear the cache
        tryReportCacheMetrics(true);
        // The write lock is held across record deletion, the task refresh and content deletion, so
        // getNextItem cannot observe a half-cleared cache.
        acquireWriteLock();
        try {
            // call for deleting all records (even tombstoned records).
            // However, we do not need to call to delete files as all records (and the files)
            // will be deleted below.
            DLog.logf("Evicting all records and content from the cache.");
            // This covers tombstoned and DELETE_IMMEDIATELY records too, because getAllRecords is
            // not filtered by state.
            for (final WritableCacheRecord record : mPersistence.getAllRecords()) {
                mPersistence.deleteRecord(record);
            }

            // restart the download to cancel any current download
            mDownloadExecutor.refreshCurrentTask();

            // delegate to the ContentStore to validate the state of the cache
            mContentStore.deleteAllContent(ContentSessionType.CONTENT_CACHE, null);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Finds the cached record that best matches a spec, ignoring start time, and prefers a record
     * that begins exactly at the requested start. Example: with A not covering the start, then B
     * and C both covering it, the loop picks C, since each covering record overwrites the result.
     * With A and B where neither covers it, the loop keeps A, because the first record is used
     * only when nothing else has been chosen. An exact match ends the loop immediately.
     */
    @Nullable
    @Override
    public CacheRecord queryFor(@Nonnull final VideoSpecification multiSpec) {
        // The trace opens before the lock is taken, so it includes any wait for the read lock.
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.queryFor");
        if (multiSpec.getAudioTrackIds().size() > 1) {
            DLog.warnf("Trimming %s to one track.", multiSpec);
        }
        // Only the first audio track is kept, so lookups match the single-track specs that
        // cacheTitle and cacheTitleList store.
        final VideoSpecification spec = multiSpec.trimToFirstAudioTrack();

        acquireReadLock();
        try {
            final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(spec);
            final TimeSpan desiredTime = spec.getStartTime();

            WritableCacheRecord result = null;
            for (final WritableCacheRecord record : records) {
                if (record.beginsAtTimestamp(desiredTime)) {
                    // The record exactly matches the desired stream.
                    result = record;
                    break;
                } else if (record.coversTimestamp(desiredTime) || result == null) {
                    // We have now found the first (but not exact) match.
                    result = record;
                }
            }
            // When the chosen record has no URLs, it borrows URLs and a download time from a
            // sibling record. This changes the returned object but is not persisted.
            if (result != null) {
                resolveRecordUrl(result, records);
                // When expiry validation is on and the record is past its TTL, the caller gets
                // null as if nothing were cached. Its eviction is scheduled separately.
                if (mIsRecordExpiryValidationEnabled && validateRecordExpiry(result)) {
                    result = null;
                }
            }

            return result;
        }
        finally {
            releaseReadLock();
            Profiler.endTrace(traceKey);
        }
    }

    @VisibleForTesting
    boolean validateRecordExpiry(@Nonnull final WritableCacheRecord record) {
        Preconditions.checkNotNull(record, "record");
        final Date downloadTime = record.getDownloadTime();
        boolean isCacheExpired = false;
        if (downloadTime != null) {
            final TimeSpan timeToLive = record.getSessionType() == ContentSessionType.LIVE_CACHE ?
                                        mConfig.getLiveTimeToLive() : mConfig.getTimeToLive();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            final String currentTime = mDateFormat.format(calendar.getTime());
            isCacheExpired = (downloadTime.getTime() < calendar.getTimeInMillis() - timeToLive.getTotalMilliseconds());
            if (isCacheExpired) {
                final String note = String.format("Download time: %s, Current time: %s",
                                                  mDateFormat.format(record.getDownloadTime()),
                                                  currentTime);
                // The eviction is posted to mExecutor instead of run inline. evict needs the write
                // lock, and queryFor calls this method while holding the read lock, which
                // ReentrantReadWriteLock cannot upgrade.
                mExecutor.schedule(new Runnable() {
                    public void run() {
                        evict(record.getSpecification(), "CacheEvictionTTLExpire", note);
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        }
        return isCacheExpired;
    }

    /**
     * Updates the cache to conform to the supplied set of requests.
     *
     * Records for the requests are created or refreshed, and all other records
     * that are not already tombstoned or marked for deletion get tombstoned.
     */
    @Override
    public void cacheTitleList(final ImmutableList<CacheRequest> titleRequests) {
        // The trace is ended after the lock has been released and the executor refreshed, so it
        // covers the whole operation.
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.cacheTitleList");
        final ImmutableList.Builder<CacheRequest> builder = new ImmutableList.Builder<CacheRequest>();
        for (final CacheRequest request : titleRequests) {
            // Keep only the first audio track of each request.
            builder.add(request.trimToFirstAudioTrack());
        }
        final ImmutableList<CacheRequest> requests = builder.build();

        final ImmutableList<WritableCacheRecord> modifiedRecords;

        acquireWriteLock();
        try {
            // Iterate through the requests to handle refreshing/creating records to match the request.
            final Set<VideoSpecification> recordedSpecs = Sets.newHashSet();
            final ImmutableList.Builder<WritableCacheRecord> modifiedBuilder = ImmutableList.builder();
            for (final CacheRequest request : requests) {
                // prepareRecordForRequest does not persist anything. Each prepared record is
                // written later, as part of the batch.
                final WritableCacheRecord newItem = prepareRecordForRequest(request);
                modifiedBuilder.add(newItem);
                recordedSpecs.add(newItem.getSpecification());
            }

            // Tombstone all of the other records in the cache.
            for (final WritableCacheRecord record : mPersistence.getAllRecords()) {
                // Records already TOMBSTONED or DELETE_IMMEDIATELY are skipped, so they are not
                // written again and a pending deletion is never downgraded to a tombstone. An
                // empty request list therefore tombstones every other record.
                if (!recordedSpecs.contains(record.getSpecification())
                        && record.getDownloadableState() != Downloadable.DownloadableState.TOMBSTONED
                        && record.getDownloadableState() != Downloadable.DownloadableState.DELETE_IMMEDIATELY)
                {
                    logRecordUpdate(record, Downloadable.DownloadableState.TOMBSTONED);
                    record.setState(Downloadable.DownloadableState.TOMBSTONED);
                    modifiedBuilder.add(record);
                }
            }
            modifiedRecords = modifiedBuilder.build();

            // Persist the modified records in reverse order.
            if (!modifiedRecords.isEmpty()) {
                // The batch is written in reverse of build order: the newly tombstoned records
                // first, then the request records, last request first.
                mPersistence.putRecordBatch(modifiedRecords.reverse());
            }
        } finally {
            releaseWriteLock();
        }
        // The refresh happens outside the lock and only when something was written, so an empty
        // request list against an empty cache does not disturb the executor.
        if (!modifiedRecords.isEmpty()) {
            // If any of the records were modified, then kick this up to the executor
            mDownloadExecutor.refreshCurrentTask();
        }
        Profiler.endTrace(traceKey);
    }

    @Override
    public void evict(@Nonnull final VideoSpecification multiSpec, @Nonnull final String subType, final String note) {
        Preconditions.checkNotNull(multiSpec, "multiSpec");
        Preconditions.checkNotNull(subType, "subType");
        final VideoSpecification spec = multiSpec.trimToFirstAudioTrack();

        acquireWriteLock();
        try {
            for (final WritableCacheRecord record : mPersistence.getRecordsIgnoringStartTime(spec)) {
                // If we have an LiveContentSession active we need to terminate the session
                // to ensure the memory is reclaimed.
                if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    // Live sessions are held in the LiveCache by title id. Popping the session
                    // removes it there before it is ended.
                    final ContentSession session = mLiveCache.popFromCache(record.getSpecification().getTitleId());
                    if (session != null) {
                        DLog.logf("LiveCache terminating content session as the record is being evicted %s", record);
                        session.end(true);
                    }
                }
                // Set the record to DELETE_IMMEDIATELY so that the download executor
                // will know to clean up this record the next time it comes around.
                record.setState(Downloadable.DownloadableState.DELETE_IMMEDIATELY);
                // Each record is persisted with DELETE_IMMEDIATELY, so getNextItem will hand it to
                // the executor ahead of any queued download.
                mPersistence.putRecord(record);
            }
        } finally {
            releaseWriteLock();
        }
        // Kick the executor to let it know that a records have changed.
        mDownloadExecutor.refreshCurrentTask();

        // The metric carries the title id of the spec as passed in, before trimming.
        final MetricsBuilder eventBuilder = mStandaloneEventReporter.createMetricsBuilder();
        eventBuilder.asin(multiSpec.getTitleId()).eventSubtype(subType).note(note);
        mStandaloneEventReporter.reportMetric(QoSMetric.CacheStatus.getEventName().name(), eventBuilder);
    }

    /**
     * Creates or refreshes the record for a single request and persists it. Unlike cacheTitleList,
     * it leaves every other record untouched.
     */
    @Override
    public void cacheTitle(@Nonnull final CacheRequest request) {
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.cacheTitle");
        final CacheRequest trimmedRequest = request.trimToFirstAudioTrack();

        acquireWriteLock();
        try {
            final WritableCacheRecord record = prepareRecordForRequest(trimmedRequest);
            // Runs before the write, so a refreshed record that prepareRecordForRequest has set to
            // COMPLETED, and that is fully cached, triggers the perf marker.
            triggerPerfLogging(record);
            mPersistence.putRecord(record);
        } finally {
            releaseWriteLock();
        }
        // call refresh current task to notify executor of changes
        mDownloadExecutor.refreshCurrentTask();
        Profiler.endTrace(traceKey);
    }

    @Override
    public void clearLiveCache(final boolean abandoned) {
        // Delegates directly to the LiveCache without taking the manager's lock.
        mLiveCache.clearCache(abandoned);
    }

    @Nonnull
    @Override
    public LiveCache getLiveCache() {
        return mLiveCache;
    }

    private void acquireWriteLock() {
        mLock.writeLock().lock();
        // The trace starts after the lock is acquired, so it measures how long the lock is held,
        // not the wait for it.
        mWriteLockTraceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.writeLock");
    }

    private void acquireReadLock() {
        mLock.readLock().lock();
        mReadLockTraceKey =  Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.readLock");
    }

    private void releaseWriteLock() {
        // The trace is closed and the field cleared while the lock is still held, so the next
        // holder starts with an empty field.
        if (mWriteLockTraceKey != null) {
            Profiler.endTrace(mWriteLockTraceKey);
            mWriteLockTraceKey = null;
        }
        mLock.writeLock().unlock();
    }

    private void releaseReadLock() {
        if (mReadLockTraceKey != null) {
            Profiler.endTrace(mReadLockTraceKey);
            mReadLockTraceKey = null;
        }
        mLock.readLock().unlock();
    }

    @Nonnull
    private WritableCacheRecord prepareRecordForRequest(final CacheRequest request) {
        final VideoSpecification requestedSpec = request.getVideoSpecification();
        Downloadable.DownloadableState nextState;
        if (mQueueingPolicy.canQueue(request)) {
            nextState = Downloadable.DownloadableState.QUEUED;
        } else {
            nextState = Downloadable.DownloadableState.NOT_DOWNLOADABLE;
        }
        // If a matching record already exists, just refresh it from the request.
        WritableCacheRecord result;
        // Live lookups ignore start time and take the first record found, because a new live
        // record is stored with a sentinel start time. VOD lookups need an exact spec match.
        if (ContentType.isLive(requestedSpec.getContentType())) {
            final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(requestedSpec);
            result = records.isEmpty() ? null : records.get(0);
        } else {
            result = mPersistence.getRecordForSpec(requestedSpec);
        }

        if (result != null) {
            // A license is needed when the record is not yet licensable but the request is
            // entitled to watch.
            final boolean needLicense = !result.isLicensable() && request.isEntitledToWatch();
            // If some chunks are not downloaded
            // OR this request is for a live session and content sessions for live content are cacheable
            // we still need to download chunks
            final boolean needDownload = result.getDownloadableState() != Downloadable.DownloadableState.COMPLETED ||
                    (result.getSessionType() == ContentSessionType.LIVE_CACHE && mConfig.shouldCacheLiveContentSessions());
            // Example: a COMPLETED VOD record that is already licensable gets COMPLETED even if
            // the queueing policy would refuse the request. If that record is not licensable and
            // the request is entitled, needLicense is true, so it becomes QUEUED or
            // NOT_DOWNLOADABLE.
            if (!needLicense && !needDownload) {
                // all files are cached and license is valid
                nextState = Downloadable.DownloadableState.COMPLETED;
            }
            // Request fields always overwrite the existing record's fields. Its source list grows,
            // while its initial source is kept.
            result.setIsLicensable(request.isEntitledToWatch());
            final String source = request.getSource();
            result.setLatestSource(source);
            result.addSource(source);
            result.setPriority(request.getPriority());
            result.setDeferrable(request.isDeferrable());
            // The DeleteImmediately state takes precedence. If the record is marked for deletion, it stays marked.
            if (result.getDownloadableState() != Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
                result.setState(nextState);
            }
            return result;
        }

        TimeSpan durationToCache;
        TimeSpan startTime = null;
        // Live streams get a zero duration and a start time of TimeSpan.MAX_VALUE. VOD streams
        // keep the requested start time and are cut to the configured cache duration.
        if (requestedSpec.isLiveStream()) {
            durationToCache = TimeSpan.ZERO; // 0 is a sentinel value for live stream
            startTime = TimeSpan.MAX_VALUE;
        } else {
            // For a VOD stream use the duration of cache from the config
            durationToCache = mConfig.getDurationToCache();
        }
        // Trim the incoming requested spec to cache size, need to make a new spec.
        final VideoSpecification.Builder trimmedSpecBuilder = VideoSpecification
                .newBuilder(requestedSpec).setDuration(durationToCache);
        if (startTime != null) {
            trimmedSpecBuilder.setStartTime(startTime);
        }
        // When static cache quality is on, the configured quality replaces the requested one in
        // the stored spec.
        if (mConfig.useStaticCacheQuality()) {
            trimmedSpecBuilder.setMediaQuality(mConfig.getQualityToCache());
        }
        final VideoSpecification trimmedSpec = trimmedSpecBuilder.build();

        DLog.logf("Creating new cache record for %s", trimmedSpec);
        // The new record is only returned. Callers persist it either one at a time or as part of a
        // batch.
        result = new WritableCacheRecord(trimmedSpec, request.getUser());
        result.setInitialSource(request.getSource());
        result.addSource(request.getSource());
        result.setIsLicensable(request.isEntitledToWatch());
        result.setLatestSource(request.getSource());
        result.setPriority(request.getPriority());
        result.setState(nextState);
        result.setDeferrable(request.isDeferrable());
        return result;
    }

    /**
     * Applies the executor's progress report to the persisted record. The executor calls this, and
     * so do findErrored and findRecordsToEvict while they already hold the write lock, which is
     * allowed because the lock is reentrant.
     */
    @Override
    public void updateItem(@Nonnull final Downloadable item,
                           final Downloadable.DownloadableState newState,
                           @Nullable final ContentSession contentSession,
                           @Nonnull final Optional<String> optionalOfflineKeyId) {
        Preconditions.checkNotNull(item, "item");
        Preconditions.checkNotNull(optionalOfflineKeyId, "optionalOfflineKeyId");

        // get the cache status and total cached titles, and check if it's time for a status report
        tryReportCacheMetrics(false);

        WritableCacheRecord result;
        acquireWriteLock();
        try {
            // The lookup needs an exact spec match. If the record is gone, the method returns, and
            // the finally block still releases the lock.
            result = mPersistence.getRecordForSpec(item.getSpecification());
            if (result == null) {
                // The item has probably been evicted or deleted from disk.
                return;
            }

            logRecordUpdate(result, newState);

            // A reported deletion removes or requeues every sibling record, not just this one.
            if (newState == Downloadable.DownloadableState.DELETED) {
                deleteCacheRecord(result);
            } else if (result.getDownloadableState() == Downloadable.DownloadableState.TOMBSTONED) {
                // This record has been marked as TOMBSTONED, this download is stale and should be ignored.
            } else {
                // content session is only needed when the item download is completed
                // in some cases (e.g a download is halted because the connection shuts off)
                // no content session is provided
                // in other cases (e.g an error occurs), a content session may exist which can not be trusted to have a good state
                if (contentSession != null) {
                    // The download time is set only the first time URLs are stored, so later
                    // updates keep the original time that the TTL checks measure from.
                    if (result.getAudioVideoUrls() == null) {
                        result.setDownloadTime(new Date());
                    }
                    result.setAudioVideoUrls(contentSession.getContext().getAudioVideoUrls());
                    // The end time never goes below the spec's start time, even if the session
                    // reports an earlier last available time.
                    result.setEndTime(TimeSpan.max(result.getSpecification().getStartTime(),
                            contentSession.getLastAvailableTime()));

                    long byteSize;
                    if (contentSession.getContext().getSessionType() == ContentSessionType.LIVE_CACHE) {
                        byteSize = 0;
                    } else {
                        // Bytes downloaded so far equal total needed minus remaining. Example:
                        // 10,000,000 total and 2,000,000 remaining gives 8,000,000 bytes, which
                        // are then converted to kilobytes. Live-cache sessions record zero.
                        byteSize = contentSession.getTotalNeededSizeInBytes() -
                                contentSession.getRemainingNeededSizeInBytes();
                    }
                    result.setFilesizeKb((long) DataUnit.BYTES.toKiloBytes(byteSize));
                }
                result.setState(newState);

                // Example: when findRecordsToEvict passes TOMBSTONED for a COMPLETED record, the
                // record is not yet tombstoned, so it reaches this branch and is persisted as
                // TOMBSTONED.
                if (newState == Downloadable.DownloadableState.COMPLETED) {
                    triggerPerfLogging(result);
                }

                // An absent key leaves any previously stored offline key in place.
                if (optionalOfflineKeyId.isPresent()) {
                    result.setOfflineKeyId(optionalOfflineKeyId.get());
                }
                mPersistence.putRecord(result);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * For all records sharing the base VideoSpecification of the given record, deletes those
     * that are tombstoned or marked for deletion and requeues the others.
     */
    private void deleteCacheRecord(final WritableCacheRecord record) {
        Preconditions.checkState(mLock.isWriteLockedByCurrentThread());

        final VideoSpecification spec = record.getSpecification();
        // Sibling records share the spec apart from start time. TOMBSTONED and DELETE_IMMEDIATELY
        // siblings are removed. The rest are requeued with their end time back at their start and
        // their size set to zero, because their content was deleted as well.
        for (final WritableCacheRecord r : mPersistence.getRecordsIgnoringStartTime(spec)) {
            if (r.getDownloadableState() == Downloadable.DownloadableState.TOMBSTONED ||
                    r.getDownloadableState() == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
                mPersistence.deleteRecord(r);
            } else {
                r.setState(Downloadable.DownloadableState.QUEUED);
                // reset the endTime (which was erased when deleting content)
                r.setEndTime(r.getSpecification().getStartTime());
                r.setFilesizeKb(0);
                mPersistence.putRecord(r);
            }
        }
    }

    @Override
    @Nullable
    public Downloadable getNextItem() {
        acquireWriteLock();
        try {
            // Get the highest priority item in the queue that needs to be executed.
            final WritableCacheRecord queuedRecord;
            final WritableCacheRecord evictionRecord = mPersistence.getRecordByState(Downloadable.DownloadableState.DELETE_IMMEDIATELY,
                    CachedContentPersistence.PriorityOrder.MAX);
            if (evictionRecord != null) {
                // Evictions bypass the admittance policy entirely, so space can always be freed.
                return evictionRecord;
            }

            queuedRecord = mPersistence.getRecordByState(Downloadable.DownloadableState.QUEUED,
                    CachedContentPersistence.PriorityOrder.MAX);
            if (queuedRecord == null) {
                return findErrored();
            } else {
                // First ask the admittancePolicy if we can admit this item.
                final AdmittancePolicyResult admittanceResult = mAdmittancePolicy.canAdmit(queuedRecord);
                switch (admittanceResult) {
                    case ALLOWED:
                        if (queuedRecord.getAudioVideoUrls() == null) {
                            // Reuse the URLs of a matching record if they have been fetched before.
                            return resolveRecordUrl(queuedRecord, mPersistence.getRecordsIgnoringStartTime(queuedRecord.getSpecification()));
                        } else {
                            return queuedRecord;
                        }
                    case DENIED_CACHE_FULL:
                    case DENIED_DISK_FULL:
                        // A tombstoned record is handed to the executor in place of the queued
                        // item. The queued item stays QUEUED for a later pass.
                        final Downloadable tombstonedRecord = findTombstonedRecord(queuedRecord);
                        return tombstonedRecord == null ? findRecordsToEvict(queuedRecord) : tombstonedRecord;
                    case DENIED_DEFERRED:
                        // DENIED_DEFERRED schedules a single delayed refresh and returns null, so
                        // the executor stays idle until that refresh.
                        scheduleDeferredExecution();
                        return null;
                    default:
                        return null;
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Takes the highest-priority ERRORED record. If the retry policy allows another attempt, it
     * counts the attempt and requeues the record. Otherwise it marks the record NOT_DOWNLOADABLE
     * through updateItem. It then asks getNextItem again, which now finds the requeued record as
     * QUEUED. Returns null when no record is ERRORED.
     */
    private Downloadable findErrored() {
        DLog.logf("PrioritizingVideoCacheManager - Empty queue.");
        final WritableCacheRecord erroredRecord = mPersistence.getRecordByState(Downloadable.DownloadableState.ERRORED,
                CachedContentPersistence.PriorityOrder.MAX);
        if (erroredRecord == null) { return null; }
        if (mRetryPolicy.canRetry(erroredRecord)) {
            erroredRecord.incrementAttemptCount();
            erroredRecord.setState(Downloadable.DownloadableState.QUEUED);
            mPersistence.putRecord(erroredRecord);
        } else {
            updateItem(erroredRecord, Downloadable.DownloadableState.NOT_DOWNLOADABLE, null, Optional.<String>absent());
        }
        return getNextItem();
    }

    @Nullable
    private Downloadable findTombstonedRecord(final WritableCacheRecord queuedItem) {
        return mPersistence.getRecordByState(Downloadable.DownloadableState.TOMBSTONED,
                CachedContentPersistence.PriorityOrder.MIN);
    }

    @Nullable
    private Downloadable findRecordsToEvict(final WritableCacheRecord queuedItem) {
        final WritableCacheRecord lowestPriorityRecord = mPersistence.getRecordByState(Downloadable.DownloadableState.COMPLETED,
                CachedContentPersistence.PriorityOrder.MIN);
        if (lowestPriorityRecord != null && queuedItem.getPriority() >= lowestPriorityRecord.getPriority()) {
            updateItem(lowestPriorityRecord, Downloadable.DownloadableState.TOMBSTONED, null,
                    Optional.fromNullable(lowestPriorityRecord.getOfflineKeyId()));
            // Now that the record has been tombstoned, explicitly call getNextItem
            // to check whether to download the queued item.
            return getNextItem();
        }
        // Running out of space, return null here to avoid dequeuing loop
        return null;
    }

    private void scheduleDeferredExecution() {
        // No need to do anything if already a task is set for deferred execution.
        if (!mCacheDelayedTaskSet.compareAndSet(false, true)) {
            return;
        }

        TimeSpan jitterMinutes = mJitterCacheConfig.getMaxDelayDurationForBackgroundCacheRequestsInMinutes();
        // Random.nextInt(n) returns 0 to n-1, so a maximum of 60 minutes gives a delay of 0 to 59
        // minutes. A bound of zero or less makes nextInt throw IllegalArgumentException.
        final int minutes = mRandom.nextInt(jitterMinutes.getTotalMinutes());

        // Set the next scheduled execution on the mJitterCacheConfig.
        TimeSpan now = TimeSpan.now();
        TimeSpan nextTime = TimeSpan.add(now, TimeSpan.fromMinutes(minutes));
        // Stores the planned execution time and resets the background request count on the jitter
        // config.
        mJitterCacheConfig.setNextScheduledExecution(nextTime);
        // Also set the deferred request count back to zero.
        mJitterCacheConfig.setBackgroundCacheRequestCount(0);

        DLog.logf("Deferring this cache request to avoid heavy loading on the server side. Next execution in: %s minutes", minutes);
        mExecutor.schedule(mDelayCacheExecutionRunnable, minutes, TimeUnit.MINUTES);
    }

    /**
     * If the record has no URLs, copies the URLs and download time from the first listed record
     * that matches ignoring start time and has URLs. Copying the download time keeps TTL expiry
     * based on when those URLs were fetched. The record itself can appear in the list, but it is
     * skipped because its URLs are null. Returns the same object, without persisting it.
     */
    private static WritableCacheRecord resolveRecordUrl(final WritableCacheRecord record, final List<WritableCacheRecord> records) {
        if (record.getAudioVideoUrls() != null) {
            return record;
        }

        for (final WritableCacheRecord inner : records) {
            if (inner.getSpecification()
                    .equalsIgnoringStartTime(record.getSpecification()) && inner.getAudioVideoUrls() != null)
            {
                record.setAudioVideoUrls(inner.getAudioVideoUrls());
                record.setDownloadTime(inner.getDownloadTime());
                break;
            }
        }

        return record;
    }

    /**
     * Evicts every record of the given type that was downloaded before now minus that type's TTL.
     * CONTENT_CACHE uses the VOD TTL and any other type uses the live TTL. Example: with a 7-day
     * TTL, the cutoff is exactly 7 days before the current time. The method takes no lock itself,
     * and each evict call takes the write lock on its own.
     */
    protected void checkForExpiredRecords(@Nonnull final ContentSessionType sessionType) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        final String currentTime = mDateFormat.format(calendar.getTime());

        TimeSpan timeToLive = sessionType == ContentSessionType.CONTENT_CACHE ?
                mConfig.getTimeToLive() : mConfig.getLiveTimeToLive();
        calendar.setTimeInMillis(calendar.getTimeInMillis() - timeToLive.getTotalMilliseconds());
        for(final WritableCacheRecord expiredRecord : mPersistence.getAllRecordsOfTypeDownloadedBefore(calendar.getTime(), sessionType)) {
            final String defaultNote = String.format("Download time: %s, Current time: %s",
                                                     mDateFormat.format(expiredRecord.getDownloadTime()),
                                                     currentTime);
            evict(expiredRecord.getSpecification(), "CacheEvictionTTLExpire", defaultNote);
        }
    }

    /**
     * Runs on mExecutor. After each check it schedules itself again after the configured VOD
     * expiration check frequency.
     */
    final Runnable mVodExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.CONTENT_CACHE);
            long rescheduleTime = mConfig.getExpirationCheckFrequency().getTotalMilliseconds();
            mExecutor.schedule(this, rescheduleTime, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Same as the VOD check, but for live-cache records, and it uses the live check frequency.
     */
    final Runnable mLiveExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.LIVE_CACHE);
            long rescheduleTime = mConfig.getLiveExpirationCheckFrequency().getTotalMilliseconds();
            mExecutor.schedule(this, rescheduleTime, TimeUnit.MILLISECONDS);
        }
    };

    // Convenience method to report cache usage
    private void tryReportCacheMetrics(boolean immediateReport) {
        // Synchronized on the stopwatch because updateItem calls this method outside the
        // read-write lock, possibly from several threads.
        synchronized (mStopwatch) {
            // A non-immediate call returns early until the interval has passed. Example: with a
            // 3600 s interval and 1200 s elapsed, nothing is reported.
            if (!immediateReport && mStopwatch.elapsed(TimeUnit.SECONDS) < mConfig.getTimeIntervalToReportCacheMetrics().getTotalSeconds()) {
                return;
            }
            final String metricNote = String.format("Number_of_titles : %d, Cache_file_size_in_kB : %d%n",
                                                    mPersistence.getTotalRecords(),
                                                    mPersistence.getTotalCacheFilesizeKb());
            final MetricsBuilder metricsBuilder = mStandaloneEventReporter.createMetricsBuilder().eventSubtype(
                    "CacheMetricsReport").note(metricNote);
            mStandaloneEventReporter.reportMetric(QoSMetric.CacheStatus.getEventName().name(), metricsBuilder);
            // The stopwatch restarts after every report, including the immediate one from
            // clearCache, so the next periodic report waits a full interval.
            mStopwatch.reset().start();
        }
    }

    /**
     * Called when the status of a record is being updated.
     *
     */
    private void logRecordUpdate(@Nonnull final WritableCacheRecord record, @Nonnull final Downloadable.DownloadableState nextState) {
        // Logs the attempt count against the configured maximum, which shows how close a record is
        // to running out of retries.
        DLog.logf("Updating %s from %s to %s (tries: %d/%d)",
                record.getSpecification(),
                record.getDownloadableState(),
                nextState,
                record.getNumberOfAttempts(),
                mConfig.getMaxNumberOfTries());
    }

    /**
     * Runs on mExecutor once the random delay has passed. It wakes the download executor, and
     * clearing the flag lets the next DENIED_DEFERRED result schedule a new delay.
     */
    final Runnable mDelayCacheExecutionRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the delay has elapsed, refresh the current task and allow a new deferral.
            mDownloadExecutor.refreshCurrentTask();
            mCacheDelayedTaskSet.set(false);
        }
    };

    private void triggerPerfLogging(@Nonnull final WritableCacheRecord result) {
        // No marker is emitted unless playback perf is enabled.
        if (!PlaybackPerfConfig.getInstance().isPlaybackPerfEnabled()) {
            return;
        }

        // The marker fires only for records that are both COMPLETED and FULLY_CACHED. It is
        // reached from cacheTitle and from updateItem on completion.
        if ((result.getDownloadableState() == Downloadable.DownloadableState.COMPLETED) &&
            (result.getCacheState() == CacheRecord.RecordState.FULLY_CACHED)) {

            final String extraMsg = String.format("ASIN: %s | DownloadableState: %s | CachedState: %s | StartTime: %s",
                                                  result.getSpecification().getTitleId(),
                                                  result.getDownloadableState(),
                                                  result.getCacheState(),
                                                  result.getSpecification().getStartTime());
            Profiler.trigger(Marker.PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE, PlaybackExtras.newPlaybackTTFFExtra(extraMsg));
        }
    }
}
