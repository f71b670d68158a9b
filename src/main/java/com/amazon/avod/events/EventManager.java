package com.amazon.avod.events;

import android.content.Context;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.compare.OrderBy;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * Manages Events
 */
@Singleton
public class EventManager extends ReentrantInitializer {
    /**
     * Each database query returns at most this many rows. Paging moves the _id bound forward
     * rather than the offset, so the offset in getRequest stays 0.
     */
    private static final int BATCH_SIZE = 200; // max number of events to process per single loading of events from the DB

    private static final Runnable NOOP_RUNNABLE = new Runnable() {
        public void run() { }
    };

    /**
     * a concurrent singleton
     */
    private static class Holder {
        /**
         * Volatile so that an instance swapped in by resetInstance is seen by every thread calling
         * getInstance.
         */
        private static volatile EventManager sInstance = new EventManager();
    }

    /**
     * Holds the ids of events currently being processed. It is shared by the queueing thread
     * (processEventAsync) and the processing thread (EventManagerWorker), and is guarded by its
     * own monitor, not by the EventManager lock.
     */
    private final Set<Long> mCheckedOutEventIds = Sets.newHashSet();
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final PersistenceFactory mPersistenceFactory;

    private EventPersistance mEventPersistance;
    private Context mContext;

    private final CompositeEventModelFactory mCompositeFactory;
    private final ExecutorService mQueueingExecutor;
    private final ExecutorService mProcessingExecutor;
    private EventManagerProfiler mProfiler;


    @Nonnull
    public static EventManager getInstance() {
        return Holder.sInstance;
    }

    public static void resetInstance() {
        // Callers already holding the old instance keep using it. Only later getInstance calls see
        // the new one.
        Holder.sInstance = new EventManager();
    }

    private EventManager() {
        this(new CompositeEventModelFactory(),
             ExecutorBuilder
                .newBuilderFor(EventManager.class, "QueueingThread")
                .withFixedThreadPoolSize(1)
                .allowCoreThreadExpiry()
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build(),
             ExecutorBuilder
                .newBuilderFor(EventManager.class, "ProcessingThread")
                .withFixedThreadPoolSize(1)
                .allowCoreThreadExpiry()
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build(),
            new PersistenceFactory(), EventManagerProfiler.getInstance()
        );
    }

    EventManager(@Nonnull final CompositeEventModelFactory factory,
                 @Nonnull final ExecutorService queueingExecutor, @Nonnull final ExecutorService processingExecutor,
                 @Nonnull final PersistenceFactory persistenceFactory, @Nonnull final EventManagerProfiler profiler) {
        mCompositeFactory = factory;
        mQueueingExecutor = queueingExecutor;
        mProcessingExecutor = processingExecutor;
        mPersistenceFactory = persistenceFactory;
        mProfiler = profiler;
    }

    public void setInitializationDependencies(@Nonnull final Context context) {
        mDependenciesLatch.start(30, TimeUnit.SECONDS);

        mContext = Preconditions.checkNotNull(context, "context");

        mDependenciesLatch.complete();
    }

    @Override
    public void initialize() {
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        // mContext is set by setInitializationDependencies, so that call has to come before this
        // one.
        mEventPersistance = mPersistenceFactory.newPersistence(mContext);

        mInitializationLatch.complete();
    }

    /**
     * Waits until this instance is initialized (since this always blocks on initialization
     * and does so uninterruptibly, only call when you need and are able to block for an
     * indefinite period of time.)
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Register a new event type with the factory that creates its events.
     */
    public void registerEventType(@Nonnull final EventType eventType, @Nonnull final EventModelFactory model) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(model);

        mCompositeFactory.registerEventType(eventType, model);
    }

    /**
     * Creates an event from {@code data} and queues it on the calling thread.
     * The event manager must already be initialized.
     *
     * @param data event data
     */
    public void queueEvent(@Nonnull final EventData data) {
        Preconditions.checkNotNull(data);
        // Fails instead of waiting when initialization has not finished. queueEventAsync is the
        // waiting alternative.
        mInitializationLatch.checkInitialized();

        final Event event = mCompositeFactory.createEvent(data);
        Preconditions.checkState(event != null, "Event type %s is not recognized", data.getType());
        queueEventInternal(event);
    }

    /**
     * Creates an event from {@code data} and queues it on the queueing thread once the
     * event manager is initialized.
     *
     * @param data event data
     */
    public void queueEventAsync(@Nonnull final EventData data) {
        Preconditions.checkNotNull(data);

        // The event is built on the caller's thread, so an unrecognized type throws to the caller
        // rather than inside the executor.
        final Event event = mCompositeFactory.createEvent(data);
        Preconditions.checkState(event != null, "Event type %s is not recognized", data.getType());

        mQueueingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The wait happens on the queueing thread, so the caller never blocks on
                // initialization.
                mInitializationLatch.waitOnInitializationUninterruptibly();

                queueEventInternal(event);
            }
        });
    }

    /**
     * Creates an event from {@code data}, then queues and processes it immediately on the
     * queueing thread once the event manager is initialized.
     *
     * @param data event data
     */
    public void processEventAsync(final EventData data) {
        Preconditions.checkNotNull(data);
        final Event event = mCompositeFactory.createEvent(data);
        Preconditions.checkState(event != null, "Event type %s is not recognized", data.getType());

        mQueueingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();

                // Persisting and checking out happen under one lock. This stops a worker's
                // checkOutEvents, which takes the same lock, from loading the row in between and
                // processing it a second time.
                synchronized (mCheckedOutEventIds) {
                    queueEventInternal(event);
                    mCheckedOutEventIds.add(event.getId());
                }
                // Processing runs outside the lock, so a slow event does not block other
                // check-outs.
                processEventInternal(event);
                synchronized (mCheckedOutEventIds) {
                    // After release, a later worker run may load this event again if it is still
                    // stored as unprocessed.
                    mCheckedOutEventIds.remove(event.getId());
                    DLog.devf("%s: Done with id %d. Checked-out: %s",
                            "EventManager", event.getId(), mCheckedOutEventIds);
                }
            }
        });
    }

    /**
     * kicks off the event processing executor. The executor will check if there are any events in the
     * DB and will continue processing until each event type has been processed.
     */
    public synchronized void run() {
        run(NOOP_RUNNABLE, NOOP_RUNNABLE);
    }

    /**
     * kicks off the event processing executor. The executor will check if there are any events in the
     * DB and will continue processing until each event type has been processed.
     *
     * @param preProcessTask runnable to execute before the event manager starts to process events in
     * the DB using a background thread; this will run after the initialization latch has been reached.
     *
     * @param postProcessTask runnable to execute after the event manager finishes processing events in
     * the DB using a background thread; this will run before the profiling event is submitted.
     */
    public synchronized void run(@Nonnull final Runnable preProcessTask, @Nonnull final Runnable postProcessTask) {
        DLog.logf("%s: processing events...", "EventManager");
        // The processing executor has one thread, so runs execute one after another. Each run gets
        // a fresh worker because a worker does not pick up events written after it loads them.
        mProcessingExecutor.execute(new EventManagerWorker(preProcessTask, postProcessTask));
    }

    /**
     * Runs the event processor with forced processing of the given batched event type enabled,
     * then disables it again and runs {@code postProcessRunnable}.
     */
    public synchronized void flush(@Nonnull final BatchedEventConfig batchConfig, @Nullable final Runnable postProcessRunnable) {
        /*
         * Whether the EventManager should enable or disable forced processing of non-immediate event types
         * after this flush call gets kicks off.
         */
        final class FlushTask implements Runnable {
            private final boolean mEnableForcedProcessing;
            private final Runnable mPostProcessRunnable;

            /**
             * @param enableForcedProcessing true, if this Runnable is used as the preProcessTask
             */
            FlushTask(final boolean enableForcedProcessing, @Nullable final Runnable postProcessRunnable) {
                mEnableForcedProcessing = enableForcedProcessing;
                mPostProcessRunnable = postProcessRunnable;
            }

            @Override
            public void run() {
                DLog.logf("%s force processing of %s events",
                        mEnableForcedProcessing ? "Enabling" : "Disabling", batchConfig.getEventType());
                batchConfig.setForceProcess(mEnableForcedProcessing);
                if (mPostProcessRunnable != null) {
                    mPostProcessRunnable.run();
                }
            }
        }

        // The post-task disables forcing first and only then calls postProcessRunnable. The
        // pre-task has no callback.
        run(new FlushTask(true /* enableForcedProcessing */, null), new FlushTask(false /* enableForcedProcessing */, postProcessRunnable));
    }

    /**
     * Cleans up events that cannot be handled at the moment, based on the
     * respective event / processing policy implementation
     */
    public synchronized void cleanUpEvents() {
        // Throws if initialization has not completed, because mEventPersistance is only assigned
        // in initialize.
        mInitializationLatch.checkInitialized();

        mEventPersistance.cleanUpEvents();
    }

    private void queueEventInternal(final Event event) {
        // The profiler records both outcomes. A failed queue is not reported to the caller.
        final boolean queued = event.queue(mEventPersistance);
        mProfiler.onEventQueued(event.getType(), queued);
    }

    private void processEventInternal(final Event event) {
        final EventResponse response = event.process(mEventPersistance);
        DLog.devf("%s: Processed %s event %s (id = %s); response = %s", "EventManager",
                event.getType(), event.getName(), event.getId(), response);
        final EventPolicy policy = event.getPolicy();
        // What happens after processing (retry, removal, and so on) is decided by the event's
        // policy, not by this class.
        policy.onResponse(response, event, mEventPersistance);
    }

    /**
     * Processes events in a background thread. An instance of this class must be created for each desired run
     * since each instance will load events at the beginning, and if any is generated during processing, they
     * may not be picked up by the runnable.
     */
    private class EventManagerWorker implements Runnable {

        private final Runnable mPreProcessTask;
        private final Runnable mPostProcessTask;

        /**
         * @param preProcessTask runnable to execute before the event manager starts to process events in
         * the DB using a background thread; this will run after the initialization latch has been reached.
         *
         * @param postProcessTask runnable to execute after the event manager finishes processing events in
         * the DB using a background thread; this will run before the profiling event is submitted.
         */
        public EventManagerWorker(@Nonnull final Runnable preProcessTask, @Nonnull final Runnable postProcessTask) {
            mPreProcessTask = Preconditions.checkNotNull(preProcessTask, "preProcessTask");
            mPostProcessTask = Preconditions.checkNotNull(postProcessTask, "postProcessTask");
        }

        @Override
        public void run() {
            // The pre-task runs only after initialization, so it can rely on the persistence being
            // ready.
            mInitializationLatch.waitOnInitializationUninterruptibly();
            mPreProcessTask.run();

            // Priorities are handled in enum declaration order. Each priority is drained
            // completely before the next one starts.
            for (final EventPriority priority : EventPriority.values()) {
                processPriority(priority);
            }
            mPostProcessTask.run();
            // Submitted after the post-task, so work done in the post-task is included in the
            // profile.
            mProfiler.submit();
            DLog.logf("%s: processing complete", "EventManager");
        }

        /** processes events of the given {@code priority}. */
        private void processPriority(final EventPriority priority) {
            // loading the first batch
            List<EventData> eventData = checkOutEvents(getRequest(priority, -1L));

            // keep loading and processing until there are none left (for the current priority)
            while (eventData != null && eventData.size() > 0) {
                DLog.devf("EventManager: Processing [%s] events, batch starting with id = %d containing %d events.",
                        priority, eventData.get(0).getId(), eventData.size());

                // Tracks the highest id in the batch. The next query asks for ids greater than
                // this, so an event that stays unprocessed (for example after a retriable failure)
                // is not reloaded within the same run. Without this the loop would never end.
                long lastProcessedId = -1;
                for (EventData data: eventData) {
                    processEventData(data);
                    lastProcessedId = Math.max(lastProcessedId, data.getId());
                }
                releaseProcessedEvents(eventData);

                eventData = checkOutEvents(getRequest(priority, lastProcessedId));
            }
            DLog.devf("EventManager: Processing [%s] events - done.", priority);
        }

        /** Checks out a batch of events for processing. Specifically, marks them as currently being processed. */
        private List<EventData> checkOutEvents(final EventQueryRequest req) {
            synchronized (mCheckedOutEventIds) {
                // The load and the filtering against the set happen under one lock, so no id can
                // be checked out by processEventAsync between the two.
                List<EventData> batch = mEventPersistance.getEvents(req);
                if (batch == null) {
                    return null;
                }

                Iterator<EventData> iter = batch.iterator();
                while (iter.hasNext()) {
                    long id = iter.next().getId();
                    // The event is already checked out by processEventAsync. It is dropped from
                    // this batch and stays owned by that call, because releaseProcessedEvents only
                    // releases ids left in the batch.
                    if (mCheckedOutEventIds.contains(id)) {
                        // already being processed; do not process it twice
                        iter.remove();
                    }
                    mCheckedOutEventIds.add(id);
                }
                DLog.devf("EventManager: Checked-out: %s", mCheckedOutEventIds);
                return batch;
            }
        }

        /** Updates the checkout list when said batch of events is done and ready for retrial of processing. */
        private void releaseProcessedEvents(final List<EventData> batch) {
            synchronized (mCheckedOutEventIds) {
                for (EventData data: batch) {
                    // Ids are released only after the whole batch is done, so they stay reserved
                    // while any of the batch is still being processed.
                    mCheckedOutEventIds.remove(data.getId());
                }
                DLog.devf("EventManager: Checked-out: %s", mCheckedOutEventIds);
            }
        }

        private boolean processEventData(@Nonnull final EventData data) {
            // A type with no registered factory gives null. The event is skipped, and its stored
            // row is not touched here.
            final Event event = mCompositeFactory.createEvent(data);
            if (event != null) {
                processEventInternal(event);
                return true;
            }
            return false;
        }

        private EventQueryRequest getRequest(final EventPriority priority, final long lastProcessedId) {
            return EventQueryRequestBuilder.start()
              .addPriorityMatch(priority)
              .addIsProcessedMatch(false)
              .addMatch("_id", EventQueryRequest.MatchType.GREATER, String.valueOf(lastProcessedId))
              .addOrderBy(new OrderBy("_id", OrderBy.Direction.ASC))
              .setLimit(0, BATCH_SIZE)
              .build();
        }
    }

    /**
     * Simple factory to create persistance objects.
     */
    static class PersistenceFactory {
        public EventPersistance newPersistence(final Context context) {
            // Package-private so that a different persistence can be supplied through the
            // package-private EventManager constructor.
            return new DBEventPersistance(context);
        }
    }
}
