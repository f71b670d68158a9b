package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * This cache is used to cache live content sessions in memory and does *not* use disk space.
 * <p/>
 * All public operations are synchronized on an internal mutex.
 */
@Singleton
public class LiveCache {
    /**
     * Pending TTL eviction futures, keyed by title id. Entries exist only while
     * mIsTimeToLiveEvictionEnabled is true.
     */
    private final Map<String, ScheduledFuture> mPendingEvictionTasks;
    /**
     * Insertion order matters: the first entry is always the oldest cached session, and addToCache
     * evicts from the head.
     */
    private final LinkedHashMap<String, ContentSession> mCachedSessions;
    private final Object mMutex;
    private final CacheConfig mCacheConfig;

    /* Title id that is currently prepared or playing; addToCache rejects sessions for this title id */
    private String mPreparedTitleId = null;

    /* Eviction settings read once at construction */
    private final boolean mIsTimeToLiveEvictionEnabled;
    /**
     * Read once here, so a changed TTL or eviction flag does not affect this instance. Both the
     * enabled flag and the TTL must stay final for the map above to stay consistent.
     */
    private final TimeSpan mTimeToLive;

    private final ScheduledExecutorService mExecutor;

    LiveCache(@Nonnull final CacheConfig cacheConfig, @Nonnull final ScheduledExecutorService executor) {
        mCacheConfig = Preconditions.checkNotNull(cacheConfig, "cacheConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mPendingEvictionTasks = new HashMap<String, ScheduledFuture>();
        mIsTimeToLiveEvictionEnabled = mCacheConfig.isTimeToLiveEvictionEnabled();
        mTimeToLive = mCacheConfig.getLiveSessionTimeToLive();
        mCachedSessions = new LinkedHashMap<String, ContentSession>();
        mMutex = new Object();
    }

    /**
     * Holder class, so the singleton and its executor are only built on the first getInstance
     * call, with thread-safe class initialisation.
     */
    private static final class SingletonHolder {
        private static final LiveCache INSTANCE = new LiveCache();
    }

    public static LiveCache getInstance() {
        return LiveCache.SingletonHolder.INSTANCE;
    }

    private LiveCache() {
        // A single worker thread runs all eviction tasks, so they run one at a time.
        this(CacheConfig.INSTANCE, ScheduledExecutorBuilder.newBuilderFor(LiveCache.class).withProfilerTraceLevel(
                Profiler.TraceLevel.VERBOSE).withFixedThreadPoolSize(1).build());
    }

    private void logLiveCacheOperation(@Nonnull final String operation, @Nullable final String titleId) {
        // Every caller holds mMutex, so the size read here matches the operation being logged.
        DLog.logf("LiveCache: %s titleId: %s CacheSize: %s", operation, titleId, mCachedSessions.size());
    }

    /**
     * Notifies the Cache that a request is in-flight for the given ID and thus to disallow caching the same item
     */
    public void notifyPlaybackPrepared(@Nonnull final String preparedTitleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(preparedTitleId, "preparedTitleId");
            logLiveCacheOperation("notifyPlaybackPrepared", preparedTitleId);
            mPreparedTitleId = preparedTitleId;
        }
    }

    /**
     * Notifies the Cache that the in-flight request has been completed and so it no longer rejects caching the given ID
     */
    public void notifyPlaybackTerminated() {
        synchronized (mMutex) {
            logLiveCacheOperation("notifyPlaybackTerminated", mPreparedTitleId);
            mPreparedTitleId = null;
        }
    }

    /**
     * Attempts to insert the given live content session into the cache
     * <b>NOTE</b> the cache takes ownership of ending the content session. The caller should
     * NEVER call ContentSession#end()
     * @param titleId The title id the session belongs to
     * @param cachedSession the already prepared content session that should be cached
     * @return true if the session was able to be inserted, false if the title is prepared or already cached
     */
    public boolean addToCache(@Nonnull final String titleId, @Nonnull final ContentSession cachedSession) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            Preconditions.checkNotNull(cachedSession, "newSession");

            // The prepared or playing title may not be cached at the same time, so its session is
            // refused.
            if (titleId.equals(mPreparedTitleId)) {
                logLiveCacheOperation("addToCache rejecting new session as it's already prepared/playing", titleId);
                return false;
            }
            if (mCachedSessions.get(titleId) != null) {
                logLiveCacheOperation("addToCache rejecting new session as a cached session already exists", titleId);
                return false;
            }

            // See if we can evict a Session
            if (mCachedSessions.size() >= mCacheConfig.getMaxCachedLiveContentSessionCount()) {
                final Map.Entry<String, ContentSession> entry = mCachedSessions.entrySet().iterator().next();
                if (entry != null) {
                    logLiveCacheOperation("addToCache max size reached terminating oldest cached session", entry.getKey());
                    entry.getValue().end(false);
                    mCachedSessions.remove(entry.getKey());
                    // The evicted title's timer is cancelled. Otherwise it could later fire and
                    // end a new session cached under the same title id.
                    cancelPendingEvictionTask(entry.getKey());
                }
            }

            mCachedSessions.put(titleId, cachedSession);
            logLiveCacheOperation("addToCache success", titleId);

            if (mIsTimeToLiveEvictionEnabled) {
                // The delay is passed as total seconds of the TTL. With the default 60 seconds,
                // the session is ended one minute after insertion unless it is popped first.
                final ScheduledFuture scheduledEvictionTask = mExecutor.schedule(new EvictionTask(titleId), (long) mTimeToLive.getTotalSeconds(),
                        TimeUnit.SECONDS);
                mPendingEvictionTasks.put(titleId, scheduledEvictionTask);
            }

            return true;
        }
    }

    /**
     * Attempts to obtain ownership of and removes from cache the cached content session for the given ID
     * <b>NOTE</b> the caller takes ownership of ending the returned session. The cache no longer owns and
     *  will not end any sessions it no longer has a reference to. To terminate a session that was cached this
     *  method must be called prior to ending the retrieved ContentSession
     * @param titleId The title id of the cached session
     * @return the cached already prepared content session. NULL if no session is available in the cache for the given ID
     */
    public @Nullable ContentSession popFromCache(@Nonnull final String titleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            logLiveCacheOperation("popFromCache requested", titleId);
            final ContentSession cachedSession = mCachedSessions.get(titleId);
            if (cachedSession != null) {
                logLiveCacheOperation("popFromCache success", titleId);
                mCachedSessions.remove(titleId);
            }
            // Runs even when nothing was cached, so any leftover timer for this title is dropped.
            cancelPendingEvictionTask(titleId);
            return cachedSession;
        }
    }

    /**
     * Cancels a pending eviction task for a given titleId.
     *
     * @param titleId TitleId for which to cancel the pending session eviction task.
     */
    private void cancelPendingEvictionTask(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // Must be called with mMutex held, because both maps are only touched under it.
        Preconditions.checkState(Thread.holdsLock(mMutex));
        if (mIsTimeToLiveEvictionEnabled) {
            final ScheduledFuture scheduledEvictionTask = mPendingEvictionTasks.remove(titleId);
            if (scheduledEvictionTask != null) {
                scheduledEvictionTask.cancel(true);
            }
        }
    }

    /**
     * Determines whether or not this title is currently cached.
     * @param titleId the title id to use
     * @return true if we have a cached session for this titleId or its already prepared
     */
    public boolean isTitleCachedOrPrepared(@Nonnull final String titleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");

            final boolean titleIsCached = mCachedSessions.containsKey(titleId);
            final boolean titleIsPrepared = titleId.equals(mPreparedTitleId);

            logLiveCacheOperation(String.format("isTitleCachedOrPrepared cached:%s, prepared:%s", titleIsCached, titleIsPrepared), titleId);
            return titleIsCached || titleIsPrepared;
        }
    }

    /**
     * @return the current number of items in the live cache
     */
    public int getCurrentCacheSize() {
        synchronized (mMutex) {
            return mCachedSessions.size();
        }
    }

    /**
     * Clears the entire live cache. Does NOT unlock a prepared title unless specified
     * @param unlockTitleId When true, the mPreparedTitleId will be set to null
     */
    public void clearCache(final boolean unlockTitleId) {
        synchronized (mMutex) {
            DLog.logf("LiveCache: clearCache unlock: %s", unlockTitleId);
            // Every cached session is ended here, because the cache owns them until they are
            // popped.
            for (Map.Entry<String, ContentSession> entry : mCachedSessions.entrySet()) {
                logLiveCacheOperation("clearCache ending session", entry.getKey());
                entry.getValue().end(true);
            }

            if (unlockTitleId) {
                logLiveCacheOperation("clearCache unlocking prepared title", mPreparedTitleId);
                mPreparedTitleId = null;
            }

            mCachedSessions.clear();

            // All timers are cancelled after the sessions are gone, so no task is left to fire on
            // an empty cache.
            if (mIsTimeToLiveEvictionEnabled) {
                for (final ScheduledFuture scheduledEvictionTask : mPendingEvictionTasks.values()) {
                    scheduledEvictionTask.cancel(true);
                }
                mPendingEvictionTasks.clear();
            }
        }
    }

    /**
     * An eviction task usually scheduled for TTL eviction
     */
    private final class EvictionTask implements Runnable {
        private final String mTitleId;

        private EvictionTask(@Nonnull final String titleId) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        }

        @Override
        public void run() {
            // Takes the same mutex as the public methods. If the session was popped or cleared
            // first, the lookup is null and only this task's map entry is removed.
            synchronized (mMutex) {
                logLiveCacheOperation("timeToLive expired executing eviction task", mTitleId);

                final ContentSession cachedSession = mCachedSessions.get(mTitleId);
                if (cachedSession != null) {
                    mCachedSessions.remove(mTitleId);
                    logLiveCacheOperation("popFromCache success", mTitleId);
                }

                if (cachedSession != null) {
                    // The cache still owns the session at this point, so it ends the session
                    // itself.
                    cachedSession.end(false);
                }

                mPendingEvictionTasks.remove(mTitleId);
            }
        }
    }
}
