/*
 * Tracks recent HTTP service calls and network states for a debug view, acting as an HTTP
 * EventListener that receives per-request callbacks. initialize must run first, because each
 * callback checks the init latch and, when metrics are disabled, returns without doing anything
 * else. When enabled, onExecutionStart records a Query per request; later network,
 * response-handler and completion events move that Query through its Status values. Every change
 * happens under one shared lock, then pruning runs and registered listeners receive immutable
 * snapshots of the queries and of the recent network states, which connection-change callbacks
 * maintain.
 */
package com.amazon.avod.perf;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Listens to network events and keeps track of service calls.
 */
public class MetricsDebugger extends EventListener {

    /**
     * Upper bound on queries kept after pruning; older entries count toward it first, because the
     * map keeps insertion order.
     */
    private static final int MAX_QUERIES_TO_KEEP = 20;
    /**
     * Deque length limit; once a sixth state is added, the oldest one is dropped.
     */
    public static final int MAX_NETWORK_STATES_TO_KEEP = 5;
    /**
     * Derives a short API name from a request URL, or null when neither pattern matches. Both
     * patterns require a literal '?', so a URL without a query string gives null.
     */
    private static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER =
            new MetricEventListener.ServiceNameProvider() {
        private final Pattern mRemoteTransformApiNamePattern = Pattern.compile(
                "//(.*/)?getDataByTransform/v1/([^?]+)/?\\?");
        private final Pattern mApiNamePattern = Pattern.compile("//(.*/)?([^/]+/[^/]+)/?\\?");

        @Override
        @Nullable
        public String getApiShortName(@Nonnull final Request<?> request) {
            final String url = request.getUrl().toString();
            final Matcher remoteTransformMatcher = mRemoteTransformApiNamePattern.matcher(url);
            // The transform pattern is tried first, since the generic pattern would otherwise
            // return only the final two segments of a transform path.
            if (remoteTransformMatcher.find()) {
                return remoteTransformMatcher.group(2);
            } else {
                final Matcher apiNameMatcher = mApiNamePattern.matcher(url);
                if (apiNameMatcher.find()) {
                    // A non-GET call is prefixed with its method name, so a POST to the URL above
                    // becomes POST-catalog/GetPage.
                    return Request.HttpMethod.GET == request.getMethod()
                            ? apiNameMatcher.group(2)
                            : Joiner.on('-').join(request.getMethod().name(), apiNameMatcher.group(2));
                }
            }
            return null;
        }
    };

    /**
     * Single lock serialising HTTP callbacks and connection changes, which may arrive on different
     * threads.
     */
    private final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);



    @GuardedBy("mLock")
    private final Map<Request<?>, Query> mQueries = Collections.synchronizedMap(Maps.<Request<?>, Query>newLinkedHashMap());

    @GuardedBy("mLock")
    @Nonnull
    private final Deque<DebugNetworkInfo> mNetworkStateWithTimingInformation = Lists.newLinkedList();

    private final DebugMetricsListenerProxy mListenerProxy = new DebugMetricsListenerProxy();

    private final NetworkConnectionManager mNetworkConnectionManager;

    private final InitializationLatch mInitLatch = new InitializationLatch(this);

    /**
     * Set once in initialize; when false, every callback returns straight after the latch check.
     */
    private boolean mShouldEnableMetrics = false;

    /**
     * Gets the {@code MetricsDebugger} for the application. This method is thread safe.
     */
    public static MetricsDebugger getInstance() {
        // Reads the volatile holder field, so after resetInstance callers see the replacement.
        return SingletonHolder.sInstance;
    }

    /**
     * Resets the instance.
     */
    public static void resetInstance() {
        // The old instance keeps its listeners and its connection listener registration; the new
        // one starts uninitialised and needs initialize before callbacks reach it.
        SingletonHolder.sInstance = new MetricsDebugger();
    }

    /**
     * Creates the debugger with the given network connection manager.
     */
    MetricsDebugger(NetworkConnectionManager netConMngr) {
        mNetworkConnectionManager = Preconditions.checkNotNull(netConMngr, "networkConnectionManager");
    }

    /**
     * Creates the debugger with the shared network connection manager.
     */
    private MetricsDebugger() {
        this(NetworkConnectionManager.getInstance());
    }

    /**
     * Initializes the metrics debugger.
     */
    public void initialize(final boolean shouldEnableMetrics) {
        // start and complete bracket the setup steps; the callbacks' checkInitialized relies on
        // complete having run.
        mInitLatch.start(30, TimeUnit.SECONDS);
        mShouldEnableMetrics = shouldEnableMetrics;

        if (shouldEnableMetrics) {
            // Seeds the deque with the current state, giving onConnectionChange a head entry to
            // compare against so an unchanged first report is ignored.
            mNetworkStateWithTimingInformation.addFirst(new DebugNetworkInfo(mNetworkConnectionManager.getNetworkInfo(),
                    System.currentTimeMillis()));
            // Registered after seeding, so a change reported afterwards is compared with the
            // seeded entry.
            mNetworkConnectionManager.registerListener(new DebugConnectionChangeListener());
        }
        mInitLatch.complete();
    }

    /**
     * Adds a {@link DebugMetricsListener} to the {@code MetricsDebugger}.
     */
    public void addListener(@Nonnull final DebugMetricsListener listener){
        Preconditions.checkNotNull(listener, "listener");
        mListenerProxy.addListener(listener);
    }

    /**
     * Removes a {@link DebugMetricsListener} from the {@code MetricsDebugger}.
     */
    public void removeListener(@Nonnull final DebugMetricsListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        mListenerProxy.removeListener(listener);
    }

    @Override
    public void onNetworkEvent(@Nonnull final NetworkEvent event, @Nonnull final Request<?> request) {
        // A callback arriving before initialize is caught here, before the enabled check.
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final String apiShortName = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        // URLs that yield no API name are logged and skipped before the lock is taken; the name
        // itself is used only for this check.
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }

        final ProfiledLock.Key key = mLock.lock("OnNetworkEvent");
        try {
            switch (event.getState()) {
            // Network success is not final: the Query waits for parsing, and its end time stays
            // unset until a final status arrives.
            case SUCCESS:
                final Query queryPending = mQueries.get(request);
                if (queryPending != null) {
                    queryPending.setStatus(Query.Status.PENDING_AWAITING_PARSE);
                    queryPending.setNetworkTimeMillis(event.getAttemptDurationMillis());
                }
                break;
            case FAILURE:
                final Query queryFailed = mQueries.get(request);
                if (queryFailed != null) {
                    // A failed attempt only raises the attempt count, leaving the status
                    // unchanged, so a later success or final failure still settles the Query.
                    queryFailed.incrementAttempt();
                }
                break;
            default:
                // do nothing
            }
            // Pruning and notification run even when the request has no tracked Query.
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(key);
        }
    }

    @Override
    public void onExecutionStart(@Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key key = mLock.lock("OnExecutionStart");
        try {
            // Every start creates a new Query in PENDING_AWAITING_CALL with attempt 1, replacing
            // any earlier entry for an equal request.
            addQuery(request, URL_SERVICE_NAME_PROVIDER.getApiShortName(request));
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(key);
        }
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event,
            @Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final String apiShortName = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        if (apiShortName == null || apiShortName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }

        final ProfiledLock.Key key = mLock.lock("OnResponseHandlerEvent");
        try {
            final Query query = mQueries.get(request);
            if (query == null) {
                return;
            }

            // Both outcomes are final statuses, so setStatus also stamps the end time.
            query.setStatus(ResponseHandlerEvent.State.SUCCESS == event.getState()
                    ? Query.Status.SUCCEEDED
                    : Query.Status.FAILED_PARSE);
            query.setParseTimeMillis(event.getAttemptDurationMillis());

            if (query.getStatus().isFinal()) {
                DLog.logf("Query completed: %s", query);
            }

            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(key);
        }
    }

    @Override
    public void onExecutionCompleteEvent(@Nonnull final ExecutionCompleteEvent event,
            @Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key key = mLock.lock("OnExecutionCompleteEvent");
        try {
            // Only failed executions change state here; successful completion is settled by the
            // response-handler event instead.
            if (ExecutionCompleteEvent.State.FAILURE == event.getState()) {
                final Query query = mQueries.get(request);
                if (query == null) {
                    return;
                }
                query.setStatus(Query.Status.FAILED_NETWORK);
                // Network time is replaced with the whole execution duration, covering all
                // attempts.
                query.setNetworkTimeMillis(event.getExecutionDurationMillis());
            }

            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(key);
        }
    }

    @GuardedBy("mLock")
    private void removeCompletedQueries(final int max) {
        mLock.checkLocked("RemoveCompletedQueries");

        // Iterates over a copy so entries can be removed from the map during the loop.
        final ImmutableSet<Map.Entry<Request<?>, Query>> queriesCopy = ImmutableSet.copyOf(mQueries.entrySet());
        int size = 0;
        for (final Map.Entry<Request<?>, Query> entry : queriesCopy) {
            final boolean completed = entry.getValue().getStatus().isFinal();
            final long now = System.currentTimeMillis();
            // A pending Query has end time 0, so timedOut is true, but completed is false and it
            // is kept.
            final boolean timedOut = now >= entry.getValue().mEndTimeMillis +
                    TimeUnit.SECONDS.toMillis(10);

            if ((completed && timedOut) || size >= max) {
                mQueries.remove(entry.getKey());
            } else {
                size++;
            }
        }
    }

    @Nonnull
    private Query addQuery(@Nonnull final Request<?> request, @Nonnull final String description) {
        final Query query = new Query(description);
        mQueries.put(request, query);
        return query;
    }

    private void onConnectionChange(final DetailedNetworkInfo newInfo) {
        final ProfiledLock.Key key = mLock.lock("ConnectionChange");
        try {
            final DebugNetworkInfo currentDetailedInfo = mNetworkStateWithTimingInformation.peekFirst();

            // A report equal to the newest recorded state is dropped, leaving both the history and
            // the listeners untouched.
            if (currentDetailedInfo != null && newInfo.equals(currentDetailedInfo.getDetailedNetworkInfo())) {
                return;
            }

            mNetworkStateWithTimingInformation.addFirst(new DebugNetworkInfo(newInfo, System.currentTimeMillis()));

            if (mNetworkStateWithTimingInformation.size() > MAX_NETWORK_STATES_TO_KEEP) {
                mNetworkStateWithTimingInformation.pollLast();
            }

            notifyListenersLocked();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Callers must already hold mLock; both steps check this.
     */
    private void cleanUpQueriesAndNotifyListeners() {
        removeCompletedQueries(MAX_QUERIES_TO_KEEP);
        notifyListenersLocked();
    }

    @GuardedBy("mLock")
    private void notifyListenersLocked() {
        mLock.checkLocked("NotifyListeners");

        // The lists are copied so listeners get stable snapshots, but the Query objects inside are
        // the same mutable instances. Listeners run synchronously while the lock is held.
        mListenerProxy.onDebugMetricsChanged(
                ImmutableList.copyOf(mQueries.values()),
                ImmutableList.copyOf(mNetworkStateWithTimingInformation));
    }

    private static final class SingletonHolder {
        // Not final so that resetInstance can replace it
        private static volatile MetricsDebugger sInstance = new MetricsDebugger();
    }

    /**
     * A proxy which delegates {@link DebugMetricsListener} callbacks to a set of {@link DebugMetricsListener}.
     */
    private static class DebugMetricsListenerProxy
            extends SetListenerProxy<DebugMetricsListener>
            implements DebugMetricsListener {

        @Override
        public void onDebugMetricsChanged(@Nonnull final ImmutableList<Query> queries,
                @Nonnull final ImmutableList<DebugNetworkInfo> detailedNetworkInfo) {
            // Listeners are called in turn on the calling thread, so a slow listener delays the
            // HTTP callback that triggered it.
            for (final DebugMetricsListener listener : getListeners()) {
                listener.onDebugMetricsChanged(queries, detailedNetworkInfo);
            }
        }
    }

    /**
     * An interface that allows an implementation to be notified when the list of queries changes.
     */
    public interface DebugMetricsListener {
        /**
         * Notifies listener (synchronously) of when the list of queries changes.
         *
         * @param queries the list of queries
         */
        void onDebugMetricsChanged(@Nonnull ImmutableList<Query> queries,
                @Nonnull ImmutableList<DebugNetworkInfo> detailedNetworkInfos);
    }

    /**
     * Simple pojo used to represent a query for a response from a service.
     */
    public static class Query {
        /**
         * mEndTimeMillis stays 0 until setStatus receives a final status, and each later final
         * status re-stamps it; getDurationMillis is only meaningful after that.
         */
        private final long mStartTimeMillis;
        private long mEndTimeMillis;
        private long mNetworkTimeMillis;
        private long mParseTimeMillis;
        /**
         * Starts at 1 for the first attempt; each network FAILURE event adds one.
         */
        private int mAttempt = 1;
        private Status mStatus = Status.PENDING_AWAITING_CALL;
        private final String mDescription;

        private Query(@Nonnull final String description) {
            mDescription = description;
            mStartTimeMillis = System.currentTimeMillis();
        }

        /**
         * @return user readable description of the request
         */
        @Nonnull
        public String getDescription(){
            return mDescription;
        }

        /**
         * @return system time when the query was first initiated
         */
        public long getStartTimeMillis() {
            return mStartTimeMillis;
        }

        /**
         * @return duration of the request from start to completion
         */
        public long getDurationMillis() {
            return mEndTimeMillis - mStartTimeMillis;
        }

        /**
         * Records the number of milliseconds in which the network portion of the request was completed.
         * 0 for unknown value.
         */
        public void setNetworkTimeMillis(final long networkTime){
            mNetworkTimeMillis = networkTime;
        }

        /**
         * Retrieves the number of milliseconds in which the network portion of the request was
         * completed. 0 for unknown value.
         */
        public long getNetworkTimeMillis(){
            return mNetworkTimeMillis;
        }

        /**
         * Records the number of milliseconds it took to parse the response. 0 for unknown value.
         */
        public void setParseTimeMillis(final long parseTime){
            mParseTimeMillis = parseTime;
        }

        /**
         * Retrieves the number of milliseconds it took to parse the response. 0 for unknown value.
         */
        public long getParseTimeMillis(){
            return mParseTimeMillis;
        }

        /**
         * Increment the attempt count.
         */
        public void incrementAttempt(){
            mAttempt += 1;
        }

        /**
         * @return the number of attempts that have been made for this query
         */
        public int getAttempt(){
            return mAttempt;
        }

        /**
         * Sets the current status of the request.
         */
        public void setStatus(final Status status){
            // Only final statuses stamp the end time, so moving to PENDING_AWAITING_PARSE leaves
            // the duration open.
            mStatus = status;

            if (status.isFinal()) {
                mEndTimeMillis = System.currentTimeMillis();
            }
        }

        /**
         * @return the current status of the request
         */
        public Status getStatus() {
            return mStatus;
        }

        /**
         * The status of the request
         */
        public enum Status {
            /**
             * The request is waiting for the network call to complete.
             */
            PENDING_AWAITING_CALL(false),
            /**
             * The network call completed and the response is waiting to be parsed.
             */
            PENDING_AWAITING_PARSE(false),
            /**
             * The request failed and no attempt was made to parse the response.
             */
            FAILED_NETWORK(true),
            /**
             * The request failed and an attempt was made to parse the response.
             */
            FAILED_PARSE(true),
            /**
             * The request was successful.
             */
            SUCCEEDED(true);

            /**
             * True for the FAILED_NETWORK, FAILED_PARSE and SUCCEEDED constants and false for the
             * two pending ones; it drives pruning and end-time stamping.
             */
            private final boolean mIsFinal;

            Status(final boolean isFinal) {
                mIsFinal = isFinal;
            }

            public boolean isFinal() {
                return mIsFinal;
            }
        }

        @Override
        public String toString() {
            // Builds the text used by the Query completed log line in onResponseHandlerEvent.
            return MoreObjects.toStringHelper(this)
                    .add("status", getStatus())
                    .add("description", getDescription())
                    .add("attempt", getAttempt())
                    .add("duration (ms)", getDurationMillis())
                    .add("network time (ms)", getNetworkTimeMillis())
                    .add("parse time (ms)", getParseTimeMillis())
                    .toString();
        }
    }

    /**
     * Inner rather than static, so each registered listener forwards to the debugger that created
     * it.
     */
    private class DebugConnectionChangeListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(final DetailedNetworkInfo oldInfo, final DetailedNetworkInfo newInfo) {
            // Only the new state is used; the old one is ignored, because the deque head already
            // holds the last recorded state.
            MetricsDebugger.this.onConnectionChange(newInfo);
        }
    }


    /**
     * Pairs a network state with the wall-clock time it was recorded; the constructor rejects a
     * null state and a negative timestamp.
     */
    public static class DebugNetworkInfo {
        private final DetailedNetworkInfo mNetworkInfo;
        private final long mTimestamp;

        DebugNetworkInfo(@Nonnull final DetailedNetworkInfo detailedNetworkInfo, @Nonnegative final long timestamp) {
            mNetworkInfo = Preconditions.checkNotNull(detailedNetworkInfo, "detailedNetworkInfo");
            mTimestamp = Preconditions2.checkNonNegative(timestamp, "timestamp");
        }

        @Nonnull
        public DetailedNetworkInfo getDetailedNetworkInfo() {
            return mNetworkInfo;
        }

        @Nonnegative
        public long getTimestamp(){
            return mTimestamp;
        }
    }
}
