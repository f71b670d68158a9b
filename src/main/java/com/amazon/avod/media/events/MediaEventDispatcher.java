package com.amazon.avod.media.events;

import android.database.sqlite.SQLiteBlobTooBigException;

import com.amazon.avod.media.events.MediaEventQueue.PersistentMediaEvent;
import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.MediaReportRecord;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is responsible for instructing the {@link MediaEventQueue} when to dispatch a new event, as well as the configuration and state
 * surrounding the creation of new {@link PersistentMediaEvent}s. Also responsible for monitoring and maintaining the size of the
 * Aloysius database.
 */
public class MediaEventDispatcher implements MediaEventQueueListener {
    /**
     * A payload counts as oversized when its UTF-8 byte length is at least this value. The check
     * uses >=, so a payload of exactly this many bytes is dropped too. It applies only when
     * dropping giant rows is enabled.
     */
    private static final long ANDROID_DB_RECORD_MAX_SIZE = 1992294L;

    /**
     * Ids of the records currently being dispatched.
     */
    private final NavigableSet<Long> mRecordsInFlight;

    /**
     * Used to get {@link PersistentMediaEvent} records from the queue, and to serialize and remove them.
     */
    private final MediaEventQueue mMediaEventQueue;

    /**
     * Provides access to the database.
     */
    private final MediaReportDAO mMediaReportDAO;

    /**
     * Used to dispatch {@link MediaReportRecord}s to the Media Event Report Gateway.
     */
    private final MediaReportDispatcherServices mMediaReportDispatcherServices;

    /**
     * Used to schedule dispatch attempts at some regular rate.
     */
    private final ScheduledExecutorService mScheduledExecutorService;

    /**
     * Prevents concurrency errors around database, queue, and {@link BatchConfig} access.
     */
    private final Lock mQueueOperationsLock;

    /**
     * Notified when new records are available to be dispatched or `flush` events are received.
     */
    private Set<BatchDispatcher> mBatchListeners;

    /**
     * Used to report QoS metrics related to the operation of Aloysius.
     */
    private PlaybackEventReporter mPlaybackEventReporter;

    /**
     * The (optional) {@link BatchConfig} providing the batch depth and the dispatch period.
     */
    private BatchConfig mBatchConfig;

    /**
     * 'True' if the configurations were cached, 'False' otherwise.
     */
    private boolean mAreConfigsCached = false;

    /**
     * The scheduled flush of the queue, if one is pending.
     */
    private ScheduledFuture<?> mNextPeriodExecution;

    /**
     * The executor used by this class to serialize queued events and to load and read records from the database.
     */
    private final Executor mExecutor;

    /**
     * The more general Aloysius configuration.
     */
    private final AloysiusConfig mAloysiusConfig;

    /**
     * The maximum number of {@link PersistentMediaEvent}s that a single {@link this#mExecutor} thread can serialize to a
     * {@link MediaReportRecord} per invocation.
     */
    private int mMaxEventsToSerializePerCall;

    /**
     * The maximum number of {@link MediaReportRecord}s that the database may contain. If more than this number of records exist,
     * records will be deleted oldest first.
     */
    private int mMaxRecordsAllowedInDB;

    /**
     * The maximum number of {@link MediaReportRecord}s to send in a batch.
     */
    private int mMaxRecordsToSendPerDispatch;

    /**
     * If true, oversized records should be dropped rather than inserted.
     */
    private boolean mShouldDropGiantRowsInsteadOfInserting;

    /**
     * If true, the entire Aloysius database should be dropped when a {@link android.database.sqlite.SQLiteBlobTooBigException} is encountered.
     */
    private boolean mShouldDropDatabaseOnGiantRow;

    /**
     * Only enabling has an effect here. On disable, an already scheduled flush still runs, but
     * setPeriodicDispatchTrigger will not schedule another while control stays disabled.
     */
    private final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener = isControlEnabled -> {
        if (isControlEnabled) {
            setPeriodicDispatchTrigger();
        }
    };

    MediaEventDispatcher(@Nonnull final MediaEventQueue mediaEventQueue,
               @Nonnull final MediaReportDAO mediaReportDAO,
               @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
               @Nonnull final ScheduledExecutorService scheduledExecutorService,
               @Nonnull final PlaybackEventReporter reporter,
               @Nonnull final BatchDispatcherListener batchDispatcherListener,
               @Nonnull final AloysiusConfig aloysiusConfig,
               @Nonnull final Executor executor) {

        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaReportDAO = Preconditions.checkNotNull(mediaReportDAO, "mediaReportDAO");
        mMediaReportDispatcherServices = Preconditions.checkNotNull(mediaReportDispatcherServices, "mediaReportDispatcherServices");
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        // Must be reentrant. Locked methods call each other: serializeEventsAndDispatch holds the
        // lock while sanitizeRecordsAndDispatchNOldest, dispatch and getAllRecordIdsNotInFlight
        // each lock it again.
        mQueueOperationsLock = new ReentrantLock();
        // Add and remove do not take the queue lock, so a concurrent set lets listeners change
        // while notifyListeners iterates.
        mBatchListeners = Sets.newConcurrentHashSet();
        mBatchListeners.add(Preconditions.checkNotNull(batchDispatcherListener, "batchDispatcherListener"));
        mPlaybackEventReporter = Preconditions.checkNotNull(reporter, "reporter");
        // A plain TreeSet, so every read and write of it happens under mQueueOperationsLock.
        mRecordsInFlight = Sets.newTreeSet();
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    /**
     * Default constructor is intended for production use.
     */
    @Inject
    public MediaEventDispatcher(@Nonnull final MediaEventQueue mediaEventQueue,
               @Nonnull final MediaReportDAO mediaReportDAO,
               @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
               @Nonnull final ScheduledExecutorService scheduledExecutorService,
               @Nonnull final QosEventReporterFactory reporterFactory,
               @Nonnull final BatchDispatcherListener batchDispatcherListener) {
        // One worker thread means bootstrap, newEvent and flush tasks run one at a time, in
        // submission order.
        this(mediaEventQueue, mediaReportDAO, mediaReportDispatcherServices, scheduledExecutorService,
            Preconditions.checkNotNull(reporterFactory, "reporterFactory").newStandaloneEventReporter(null),
            batchDispatcherListener, AloysiusConfig.getInstance(),
            ScheduledExecutorBuilder.newBuilderFor(MediaEventDispatcher.class)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .withFixedThreadPoolSize(1)
                .build());
    }

    /**
     * Entry point to Aloysius. Handles draining of stored {@link PersistentMediaEvent}s immediately when invoked by the client, and registers
     * for the cyclic event control which starts the periodic dispatch based on the current {@link BatchConfig}.
     * @param appInstanceId If not null, provides the app's unique ID.
     */
    public void bootstrap(@Nullable final String appInstanceId) {
        // Register first, so that the periodic dispatch starts once the cyclic event control gets enabled.
        AloysiusCyclicEventMasterController.getInstance().registerListener(mCyclicEventMasterListener);
        final MediaEventDispatcher mediaEventDispatcher = this;
        // All bootstrap work runs on the executor. The queue listener is registered only at the
        // end, so events added before then do not trigger newEvent.
        mExecutor.execute(() -> {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            try {
                // String.valueOf turns a null id into the text "null" for the report.
                reportNonfatalError(String.valueOf(appInstanceId), "AloysiusBootstrapAppInstanceID");

                // Records left from earlier runs are pruned and dispatched before queued events
                // are turned into new records.
                sanitizeRecordsAndDispatchNOldest();

                if (mAloysiusConfig.shouldDeleteOversizedEventDB()) {
                    final long totalSize = mMediaEventQueue.sizeIncludingNullAppInstanceId();
                    DLog.logf("aloysius bootstrap: total count on disk: %d", totalSize);
                    reportNonfatalError(String.valueOf(totalSize), "AloysiusBootstrapTotalEvents");

                    final long totalRecords = getAllRecordIds().size();
                    reportNonfatalError(String.valueOf(totalRecords), "AloysiusBootstrapTotalRecords");

                    // If too many events are on disk, all of them are discarded instead of loaded.
                    // The following bootstrap() then recovers only what remains.
                    if (totalSize > mAloysiusConfig.getMaxEventsToLoadAtBootstrap()) {
                        final int dropped = mMediaEventQueue.clear();
                        reportNonfatalError(String.valueOf(dropped), "AloysiusBootstrapDroppedEvents");
                        DLog.logf("aloysius bootstrap: dropped: %d", dropped);
                    }
                }

                // We need a LinkedListMultimap because we care about insertion order
                final LinkedListMultimap<String, PersistentMediaEvent> appInstanceIdToEventMap = LinkedListMultimap.create();
                // Events are grouped because each record carries one appInstanceId. Keys keep the
                // order of their first event.
                for (final PersistentMediaEvent mediaEvent : mMediaEventQueue.bootstrap()) {
                    appInstanceIdToEventMap.put(mediaEvent.getAppInstanceId(), mediaEvent);
                }

                // Serialize the records in a queue to their own AppInstanceIds.
                for (final String eventAppInstanceId : appInstanceIdToEventMap.keySet()) {
                    final List<PersistentMediaEvent> mediaEvents = appInstanceIdToEventMap.get(eventAppInstanceId);
                    DLog.logf("aloysius bootstrap: draining queue events, appInstanceId: %s, events: %d", eventAppInstanceId, mediaEvents.size());
                    // No per-call limit applies here. Every recovered event of an id goes into one
                    // record, so the oversize check may drop that whole group.
                    serializeEventsAndDispatch(eventAppInstanceId, mediaEvents);
                }

                // Set the event listener and set app instance id up together once the queue has first been drained
                mMediaEventQueue.setMediaEventQueueListener(mediaEventDispatcher);
                // Set only after draining, together with the listener, so records created from
                // recovered events keep their own ids.
                mMediaEventQueue.setAppInstanceId(appInstanceId);
            } finally {
                mQueueOperationsLock.unlock();
            }
        });
    }

    /**
     * Notifies the dispatcher of a new {@link PersistentMediaEvent} having been added to the {@link MediaEventQueue}, which is used to
     * determine if the serialization threshold has been reached. If it has been reached, queued events up to that threshold will be
     * serialized and sent.
     *
     * @param event a non-null {@link PersistentMediaEvent}
     */
    @Override
    public void newEvent(@Nonnull final PersistentMediaEvent event) {
        mExecutor.execute(() -> {
            try {
                validateDBOperationsRunOnThreadPool();
                mQueueOperationsLock.lock();
                final long eventsAwaitingDispatch = mMediaEventQueue.size();
                // The batch depth is capped by the per-call limit. Example: depth 50, cap 20 and
                // 25 events waiting gives 20; since 25 >= 20, 20 events are peeked.
                final long consideredBatchDepth = Math.min(mBatchConfig != null ? mBatchConfig.getDepth() : Integer.MAX_VALUE,
                    mMaxEventsToSerializePerCall);
                // Without a BatchConfig nothing is serialized here, and events wait for a flush.
                if (mBatchConfig != null && eventsAwaitingDispatch >= consideredBatchDepth) {
                    // NOTE: It is highly likely we will pull more events than just the new event, as they might have accumulated before
                    // the new event's insertion.
                    final String eventAppInstanceId = Preconditions.checkNotNull(event, "event").getAppInstanceId();
                    // The peek is not restricted to the new event's id. Any mismatch in the batch
                    // is caught only by the weak check in serializeEventsAndDispatch.
                    final List<PersistentMediaEvent> mediaEvents = mMediaEventQueue.peek(consideredBatchDepth);
                    serializeEventsAndDispatch(eventAppInstanceId, mediaEvents);
                }
            } finally {
                mQueueOperationsLock.unlock();
            }
        });
    }

    /**
     * Purges the {@link MediaEventQueue} and creates a new {@link MediaReportRecord} with the minimum possible latency.
     */
    public void flush() {
        mExecutor.execute(() -> {
            try {
                validateDBOperationsRunOnThreadPool();
                mQueueOperationsLock.lock();
                // size() counts only events of the current app instance id. The first event's id
                // labels the whole batch.
                final List<PersistentMediaEvent> mediaEvents = mMediaEventQueue.peek(mMediaEventQueue.size());
                // On an empty queue nothing is serialized, so the periodic trigger is not
                // rescheduled from here.
                if (!mediaEvents.isEmpty()) {
                    serializeEventsAndDispatch(mediaEvents.get(0).getAppInstanceId(), mediaEvents);
                }
            } finally {
                mQueueOperationsLock.unlock();
            }
        });
    }

    /**
     * Serializes the given events into a single {@link MediaReportRecord} and persists it, unless it is oversized and such records are to be
     * dropped. Next the events are removed from the mMediaEventQueue, listeners are notified and the oldest records are dispatched.
     */
    private void serializeEventsAndDispatch(@Nonnull final String appInstanceId, final List<PersistentMediaEvent> mediaEvents) {
        // Returns before the lock, the null check and the trigger handling. An empty list
        // therefore leaves any pending flush untouched.
        if (mediaEvents.size() <= 0) {
            // There must be atleast one event to record.
            return;
        }

        Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        boolean shouldRecordEvent = true;

        try {
            for (final PersistentMediaEvent event : mediaEvents) {
                Preconditions2.checkArgumentWeakly(appInstanceId.equalsIgnoreCase(event.getAppInstanceId()),
                    "Attempted to add event with appinstanceid %s to batch with appinstanceid %s", event.getAppInstanceId(), appInstanceId);
            }
            validateDBOperationsRunOnThreadPool();

            mQueueOperationsLock.lock();
            // The pending flush is cancelled so that the full period restarts after this batch, in
            // the finally block.
            cancelPeriodicDispatchTrigger();

            final MediaReportRecord record = createMediaReportRecord(appInstanceId, mediaEvents);

            if (mShouldDropGiantRowsInsteadOfInserting) {
                // Size is measured in encoded bytes, not chars. A two-byte character such as "é"
                // counts twice.
                final int payloadSize = record.getPayload().getBytes(StandardCharsets.UTF_8).length;
                if (payloadSize >= ANDROID_DB_RECORD_MAX_SIZE) {
                    final StringBuilder eventTypesAndSizes = new StringBuilder();
                    for (final PersistentMediaEvent droppedEvent: mediaEvents) {
                        eventTypesAndSizes.append(droppedEvent.getEventType());
                        eventTypesAndSizes.append(':');
                        // Reported lengths are in chars of each event payload, formatted as
                        // "type:length," per event.
                        eventTypesAndSizes.append(droppedEvent.getPayload().length());
                        eventTypesAndSizes.append(',');
                    }
                    reportNonfatalError(eventTypesAndSizes.toString(), "AloysiusRecordInsertOversized");
                    shouldRecordEvent = false;
                }
            }

            if (shouldRecordEvent) {
                mMediaReportDAO.insert(record);
            }

            // Events leave the queue even when their record was dropped as oversized, so they are
            // lost, not retried. If insert throws, this line is not reached and the events stay
            // queued.
            mMediaEventQueue.remove(appInstanceId, getSequenceIds(mediaEvents));
            notifyListeners();
            sanitizeRecordsAndDispatchNOldest();
        } finally {
            mQueueOperationsLock.unlock();
            // Runs after unlocking and even on failure, so the periodic flush is always re-armed.
            // It takes the lock itself.
            setPeriodicDispatchTrigger();
        }
    }

    /**
     * Marks a record as in flight and hands it to the {@link MediaReportDispatcherServices} for dispatch.
     *
     * @param recordId an id of the record in the database uniquely identifying a particular database record
     */
    private void dispatch(final String appInstanceId, final long recordId) {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            // Marked before hand-off so that later sanitize passes neither dispatch this record
            // again nor delete it as obsolete.
            mRecordsInFlight.add(recordId);
            final RemoveFromDB removeFromDB = new RemoveFromDB(recordId);

            // The same RemoveFromDB is passed for both callback parameters. Whichever one runs
            // deletes the record and clears its in-flight mark.
            mMediaReportDispatcherServices.dispatch(appInstanceId, new RecordInflator(recordId), removeFromDB, removeFromDB);
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Retrieves a list of all events from a persistent {@link MediaReportRecord} object
     *
     * @param recordId identifier of a database record
     * @return a list of String JSON events, null when no matching record was found
     */
    @Nullable
    private List<String> getEventsFromRecord(final long recordId) throws JSONException {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();

            // Returns null for a missing record. A malformed payload surfaces as JSONException.
            final MediaReportRecord report = mMediaReportDAO.getById(recordId);

            if (report != null) {
                return getEventsFromPayload(report.getPayload());
            } else {
                DLog.errorf("Unexpected missing record %s in database.", Long.toString(recordId));
            }

            // no report record found for the specified id, no events
            return null;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }


    /**
     * The set is ascending, so the smallest ids come first. Example: ids {3,5,9,12} with a limit
     * of 2 gives [3,5]. Guava rejects a negative limit.
     */
    static List<Long> getNOldestRecordsToDispatch(NavigableSet<Long> ids, int maxEventsToSendPerDispatch) {
        return Lists.newArrayList(Iterables.limit(ids, maxEventsToSendPerDispatch));
    }

    /**
     * Returns the lowest ids beyond the allowed count. Example: ids {3,5,9,12} with 3 allowed
     * gives min(3,4)=3, so 4-3=1 id: [3]. The result is empty when the set is within the limit.
     */
    static List<Long> getObsoleteRecordsToSanitizeDB(NavigableSet<Long> ids, int maxEventsAllowed) {
        final int maxEventsInDB = Math.min(maxEventsAllowed, ids.size());
        return Lists.newArrayList(Iterables.limit(ids, ids.size() - maxEventsInDB));
    }

    /**
     * Shared method for dispatch and clean up.
     */
    private void sanitizeRecordsAndDispatchNOldest() {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            // In-flight records are excluded from both pruning and dispatch. The database can
            // therefore hold mMaxRecordsAllowedInDB records plus those in flight.
            final List<Long> obsoleteRecords = getObsoleteRecordsToSanitizeDB(getAllRecordIdsNotInFlight(), mMaxRecordsAllowedInDB);
            if (obsoleteRecords.size() > 0) {
                reportNonfatalError(String.format(Locale.US, "deleting %d Aloysius records during runtime", obsoleteRecords.size()),
                "AloysiusDroppedRecord");
            }
            for (Long recordId : obsoleteRecords) {
                mMediaReportDAO.remove(recordId);
            }

            // Recomputed after the deletions, so removed ids are never dispatched.
            final List<Long> oldestRecordIds = getNOldestRecordsToDispatch(getAllRecordIdsNotInFlight(), mMaxRecordsToSendPerDispatch);
            for (long recordId : oldestRecordIds) {
                try {
                    final MediaReportRecord record = mMediaReportDAO.getById(recordId);
                    if (record != null) {
                        if (record.getId() != null) {
                            dispatch(record.getAppInstanceId(), record.getId());
                        }
                    }
                } catch (final SQLiteBlobTooBigException | IllegalStateException e) {
                    if (mShouldDropDatabaseOnGiantRow) {
                        // Clears every record, including those in flight, not just the failing
                        // one.
                        mMediaReportDAO.clear();
                        reportNonfatalError(e.getMessage(), "AloysiusRecordDroppedOversized");
                    }
                }
            }
            // Runs on every sanitize pass, not only at bootstrap.
            mMediaReportDAO.clearLegacyDatabase();
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Returns the ids of all records that are currently in the database.
     *
     * @return sorted set of record ids
     */
    private NavigableSet<Long> getAllRecordIds() {
        // A fresh ascending copy, so callers may modify it without touching the DAO's result.
        return Sets.newTreeSet(mMediaReportDAO.getAllIds());
    }

    /**
     * Returns the ids of all records that are currently in the database and not being dispatched.
     *
     * @return sorted set of record ids
     */
    private NavigableSet<Long> getAllRecordIdsNotInFlight() {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            final NavigableSet<Long> allIds = getAllRecordIds();
            allIds.removeAll(mRecordsInFlight);
            return allIds;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Collects the sequence numbers of the given {@link PersistentMediaEvent}s.
     *
     * @param events the {@link PersistentMediaEvent}s
     */
    private List<Long> getSequenceIds(final List<PersistentMediaEvent> events) {
        final List<Long> sequenceIds = Lists.newArrayList();
        for (final PersistentMediaEvent event : events) {
            sequenceIds.add(event.getSequence());
        }

        return sequenceIds;
    }

    /**
     * Sets the {@link BatchConfig} that provides maximum event {@code depth} and maximum dispatch {@code period} constraints to control when
     * batches should be dispatched.
     *
     * @param batchConfig the {@link BatchConfig}
     */
    public void setBatchConfig(@Nullable final BatchConfig batchConfig) {
        try {
            mQueueOperationsLock.lock();
            // True whenever the previous config was null. Clearing it with null and setting it
            // again restarts the timer. Replacing a non-null config keeps the current schedule
            // until the next batch.
            final boolean firstConfigReceived = mBatchConfig == null;
            mBatchConfig = batchConfig;
            // Start the timer once a BatchConfig is received for the first time.
            if (firstConfigReceived) {
                setPeriodicDispatchTrigger();
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Cancels the pending periodic flush, if there is one.
     */
    private void cancelPeriodicDispatchTrigger() {
        try {
            mQueueOperationsLock.lock();
            if (mNextPeriodExecution != null) {
                // false: a flush that has already started is not interrupted.
                mNextPeriodExecution.cancel(false);
                mNextPeriodExecution = null;
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Schedules a flush after the configured period, replacing any pending one, if a {@link BatchConfig} is set and the cyclic event
     * control is enabled.
     */
    private void setPeriodicDispatchTrigger() {
        try {
            mQueueOperationsLock.lock();
            // With no config or with control disabled, an existing pending flush is left in place.
            if (mBatchConfig == null) {
                return;
            }
            if (!AloysiusCyclicEventMasterController.getInstance().isEnabled()) {
                return;
            }
            if (mNextPeriodExecution != null) {
                mNextPeriodExecution.cancel(false);
            }
            // The period is in milliseconds. flush only enqueues work on mExecutor, so the
            // scheduler thread itself never touches the database.
            mNextPeriodExecution = mScheduledExecutorService.schedule(this::flush,
                mBatchConfig.getPeriod(), TimeUnit.MILLISECONDS);
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Creates a {@link MediaReportRecord} object for the specified events and app instance id
     *
     * @param events a non-null, non-empty list of new events
     * @return a media report record with a payload in the correct json array format
     */
    @Nonnull
    private MediaReportRecord createMediaReportRecord(final String appInstanceId, final List<PersistentMediaEvent> events) {
        final String payload = createMediaReportPayload(getEventPayloads(events));

        return new MediaReportRecord(appInstanceId, payload);
    }

    private static List<String> getEventsFromPayload(final String payload) throws JSONException {
        final JSONArray eventJsonArray = new JSONArray(payload);
        final List<String> eventPayloads = Lists.newLinkedList();
        for (int i = 0; i < eventJsonArray.length(); i++) {
            // Each element is re-serialized, so its text may differ in formatting from what was
            // stored.
            eventPayloads.add(eventJsonArray.get(i).toString());
        }

        return eventPayloads;
    }

    /**
     * Creates a media record payload for the specified event payloads
     *
     * @param eventPayloads a list of payloads
     * @return serialized events in the string array format
     */
    @Nonnull
    private String createMediaReportPayload(final List<String> eventPayloads) {
        // Joins raw strings into a JSON array, so each event payload must itself be a JSON value
        // for getEventsFromPayload to parse it back. Example: {"a":1} and 2 give [{"a":1},2]; no
        // events give [].
        return String.format("[%s]", Joiner.on(",").join(eventPayloads));
    }

    /**
     * Extracts the payload from a list of media events and returns them combined in a list
     * @param events a list of no null events
     * @return a list of event payloads
     */
    private List<String> getEventPayloads(final List<PersistentMediaEvent> events) {
        final List<String> payloads = Lists.newLinkedList();
        for (PersistentMediaEvent event : events) {
            payloads.add(event.getPayload());
        }

        return payloads;
    }

    private void notifyListeners() {
        for (BatchDispatcher listener : mBatchListeners) {
            listener.onNewBatchCreated();
        }
    }

    /**
     * Logs the given message and sends it to the QOS backend, as an error or an information metric as controlled by {@link AloysiusConfig}
     * @param message Descriptor for the error type
     * @param subtype The subtype of the error
     */
    private void reportNonfatalError(final String message, final String subtype) {
        DLog.warnf(message);
        // The flag decides Error with severity 4 versus Information for every call, not only for
        // bootstrap reports.
        if (mAloysiusConfig.shouldReportBootstrapInfoAsErrors()) {

            mPlaybackEventReporter.reportMetric(new MetricsBuilder()
                .eventType(QOSEventName.Error.toString())
                .eventSubtype(subtype)
                .errorSeverity(Integer.valueOf(4))
                .note(message));
        } else {
            mPlaybackEventReporter.reportMetric(new MetricsBuilder()
                .eventType(QOSEventName.Information.toString())
                .eventSubtype(subtype)
                .note(message));
        }
    }

    /**
     * Adds a listener for events generated by the {@link MediaEventDispatcher}. Use this for bootstrapping the backend.
     */
    public void addBatchDispatcherListener(@Nonnull final BatchDispatcher listener) {
        mBatchListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Removes a listener for events generated by the {@link MediaEventDispatcher}.
     */
    public void removeBatchDispatcherListener(@Nonnull final BatchDispatcher listener) {
        mBatchListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Weakly checks that database operations run on this class's or the dispatcher services' thread pools, then caches the configs.
     */
    private void validateDBOperationsRunOnThreadPool() {
        final String threadName = Thread.currentThread().getName();
        // Accepts only threads whose names start with one of the two class simple names.
        Preconditions2.checkStateWeakly(threadName.startsWith(MediaEventDispatcher.class.getSimpleName())
                || threadName.startsWith(MediaReportDispatcherServices.class.getSimpleName()),
            "Aloysius DB operation occurred off the appropriate thread pools");
        // Configs are loaded on the first database operation. setBatchConfig and the timer do not
        // trigger this.
        cacheConfigs();
    }

    /**
     * Caches the config values on first use.
     */
    private void cacheConfigs() {
        // Read once. Later config changes are not picked up by this instance.
        if (!mAreConfigsCached) {
            mShouldDropGiantRowsInsteadOfInserting = mAloysiusConfig.shouldDropGiantRowsInsteadOfInserting();
            mShouldDropDatabaseOnGiantRow = mAloysiusConfig.shouldDropDatabaseOnGiantRow();
            mMaxEventsToSerializePerCall = mAloysiusConfig.getMaxEventsToSerializePerCall();
            mMaxRecordsAllowedInDB = mAloysiusConfig.getMaxRecordsAllowedInDB();
            mMaxRecordsToSendPerDispatch = mAloysiusConfig.getMaxRecordsToSendPerDispatch();
            mAreConfigsCached = true;
        }
    }

    private class RemoveFromDB implements MediaReportDispatcherServices.ExecutionCallback {
        private long mRecordId;

        public RemoveFromDB(final long recordId) {
            mRecordId = recordId;
        }

        /**
         * Removes the record and its in-flight mark. A non-null BatchConfig replaces the current
         * one but does not reschedule the pending flush; null keeps the current one.
         */
        @Override
        public void onComplete(@Nullable final BatchConfig batchConfig) {
            try {
                validateDBOperationsRunOnThreadPool();
                mQueueOperationsLock.lock();
                DLog.devf("removing payload from the DB: %d", mRecordId);
                mMediaReportDAO.remove(mRecordId);
                mRecordsInFlight.remove(mRecordId);

                if (batchConfig != null) {
                    mBatchConfig = batchConfig;
                }
            } finally {
                mQueueOperationsLock.unlock();
            }
        }
    }

    public interface IRecordInflator {
        @Nullable
        List<String> inflate() throws JSONException;
        long getRecordId();
    }

    /**
     * Loads the payload only when inflate is called. It yields null if the record was deleted in
     * the meantime, for example by a database clear.
     */
    public class RecordInflator implements IRecordInflator {
        private final long mRecordId;
        public RecordInflator(final long recordId) {
            mRecordId = recordId;
        }

        @Nullable
        @Override
        public List<String> inflate() throws JSONException {
            validateDBOperationsRunOnThreadPool();
            return getEventsFromRecord(mRecordId);
        }

        @Override
        public long getRecordId() {
            return mRecordId;
        }
    }
}
