/*
 * Drives the EventManager through its whole event life cycle on the calling thread, using the real
 * SQLite store. The setup wires in direct executors and a persistence factory that keeps the store
 * it creates, then registers two event types. One is a child event that puts itself into a batch
 * through a shared BatchedEventHelper. The other is a batch that records its children's bodies in
 * mSent only while the shared config is forced. The test queues three children, runs, flushes and
 * cleans up, checking the store and mSent after each step.
 */
package com.amazon.avod.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The event store on SQLite: child events queued with the EventManager are gathered into batches
 * of at most two, the batches wait until a flush sends them, sent batches leave the store, and
 * clean up removes what is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventManagerStoreTest {
    /**
     * Bodies the TestBatch "sends". It is an instance field so the non-static TestBatch can append
     * to it and the test can assert on it.
     */
    private final List<String> mSent = new ArrayList<>();
    /**
     * Shared by the batch helper, which caps batches at two children, by TestBatch, which reads
     * the force flag, and by flush.
     */
    private final TestBatchConfig mConfig = new TestBatchConfig();
    private EventManager mEventManager;
    /**
     * Filled in by the factory override during initialize, so it is null until then.
     */
    private EventPersistance mStore;

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());

        // Direct executor services run each task on the caller's thread, so queueEvent, run and
        // flush have finished when they return and the asserts need no waiting.
        mEventManager = new EventManager(new CompositeEventModelFactory(),
                MoreExecutors.newDirectExecutorService(), MoreExecutors.newDirectExecutorService(),
                new EventManager.PersistenceFactory() {
                    @Override
                    public EventPersistance newPersistence(final Context context) {
                        // Keeps the store the default factory builds, so the test can query the
                        // same database the manager uses.
                        mStore = super.newPersistence(context);
                        return mStore;
                    }
                }, EventManagerProfiler.getInstance());
        // Dependencies are set before initialize, and storage is set up before either.
        mEventManager.setInitializationDependencies(app);
        mEventManager.initialize();

        // One helper for both types, so children and batches see the same limits.
        final BatchedEventHelper helper = new BatchedEventHelper(mConfig);
        mEventManager.registerEventType(EventType.INSIGHTS, data -> new ChildEvent(data, helper));
        mEventManager.registerEventType(EventType.INSIGHTS_BATCH, data -> new TestBatch(data, helper));
    }

    @Test
    public void queuedEventsAreBatchedSentOnFlushAndCleanedUp() {
        // With at most two children per batch, three children make two batches: one with two
        // children and one with one.
        for (int i = 1; i <= 3; i++) {
            mEventManager.queueEvent(childData("{\"n\":" + i + "}"));
        }

        // The children join batches of two; the batches are not sent without a flush.
        mEventManager.run();
        // Batches skip when not forced, so nothing is sent on a plain run.
        assertTrue(mSent.isEmpty());
        // Each child that joined a batch is expected to be marked processed, while both batches
        // stay unprocessed because they skipped.
        assertEquals(0, all(false, EventType.INSIGHTS).size());
        assertEquals(3, all(true, EventType.INSIGHTS).size());
        assertEquals(2, all(false, EventType.INSIGHTS_BATCH).size());

        final AtomicBoolean flushed = new AtomicBoolean(false);
        // The callback runs before flush returns, because the executors are direct.
        mEventManager.flush(mConfig, () -> flushed.set(true));

        assertTrue(flushed.get());
        // The three sends can only happen while the flag is true, so flush must have raised it,
        // and it is expected to be lowered again afterwards.
        assertFalse(mConfig.shouldForceProcess());
        assertEquals(3, mSent.size());
        assertTrue(mSent.contains("{\"n\":3}"));
        // A query with no filters returns every stored event, so an empty result means that sent
        // batches and their children were removed.
        assertTrue(mStore.getEvents(EventQueryRequestBuilder.start().build()).isEmpty());

        // Clean up removes whatever is still stored.
        mEventManager.queueEvent(childData("{}"));
        // The new child is queued but not run, so it is the single stored row.
        assertEquals(1, mStore.getEvents(EventQueryRequestBuilder.start().build()).size());
        mEventManager.cleanUpEvents();
        assertTrue(mStore.getEvents(EventQueryRequestBuilder.start().build()).isEmpty());
    }

    /**
     * Only the body differs between children, which lets the sent list be checked per body.
     */
    private static EventData childData(final String body) {
        return new BaseEventData(EventType.INSIGHTS, "child", "session", EventPriority.Medium, "tag", body, null);
    }

    /**
     * Filters on both the type and the processed flag; for example, (true, INSIGHTS) after the run
     * gives 3.
     */
    private List<EventData> all(final boolean processed, final EventType type) {
        return mStore.getEvents(EventQueryRequestBuilder.start().addTypeMatch(type).addIsProcessedMatch(processed).build());
    }

    /** A child event: processing adds it to a batch, as the app's log events do. */
    private static final class ChildEvent extends AbstractEvent {
        private final BatchedEventHelper mHelper;

        ChildEvent(final EventData data, final BatchedEventHelper helper) {
            super(data, new DefaultEventPolicy());
            mHelper = helper;
        }

        @Override
        public EventResponse process(final EventPersistance store) {
            // Joining a batch counts as a skip. If the helper cannot add the child, the result is
            // a retriable failure tagged "Persistence".
            return mHelper.addToBatchedEvent(store, this)
                    ? EventResponse.forSkipped()
                    : EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }
    }

    /** A batch that "sends" its children's bodies when processing is forced. */
    private final class TestBatch extends AbstractEvent implements BatchedEvent {
        private final BatchedEventHelper mHelper;

        TestBatch(final EventData data, final BatchedEventHelper helper) {
            // The policy names INSIGHTS as the child type this batch collects.
            super(data, new BatchedEventPolicy(EventType.INSIGHTS));
            mHelper = helper;
        }

        @Override
        public List<EventData> getChildEvents(final EventPersistance store) {
            return mHelper.getChildEvents(store, this);
        }

        @Override
        public List<EventData> getUnexpiredChildEvents(final EventPersistance store) {
            // Child expiry age is Long.MAX_VALUE, so every child counts as unexpired.
            return getChildEvents(store);
        }

        @Override
        public EventResponse process(final EventPersistance store) {
            // Unforced processing leaves the batch stored, so it is sent only during a flush.
            if (!mConfig.shouldForceProcess()) {
                return EventResponse.forSkipped();
            }
            for (final EventData child : getUnexpiredChildEvents(store)) {
                mSent.add(child.getBody());
            }
            return EventResponse.forSuccess();
        }
    }

    /**
     * With a 100 KB size limit and no age limits, only the count of two closes a batch.
     */
    private static final class TestBatchConfig implements BatchedEventConfig {
        private boolean mForce;

        @Override public float getMaxBatchDataSizeKb() { return 100; }
        @Override public int getMaxBatchChildCount() { return 2; }
        @Override public long getMaxBatchAgeMillis() { return Long.MAX_VALUE; }
        @Override public long getChildExpiryAgeMillis() { return Long.MAX_VALUE; }
        @Override public boolean shouldForceProcess() { return mForce; }
        /**
         * Called by flush, since nothing in the test itself sets the flag.
         */
        @Override public void setForceProcess(final boolean force) { mForce = force; }
        @Override public EventType getEventType() { return EventType.INSIGHTS_BATCH; }
        @Override public EventPriority getEventPriority() { return EventPriority.Low; }
        @Override public String getEventName() { return "TestBatch"; }
    }
}
