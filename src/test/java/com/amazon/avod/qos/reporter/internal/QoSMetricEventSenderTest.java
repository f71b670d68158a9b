/*
 * Sends metrics through the QoS sender into a freshly reset event manager whose QoS event types
 * are registered with a capturing factory. The factory keeps each EventData it is given and
 * returns an event whose processing only reports skipped. This lets the test see exactly what is
 * queued. The sender is built with one blacklisted metric name and one immediate-upload metric
 * name, and the test checks how each of three sends is typed or dropped.
 */
package com.amazon.avod.qos.reporter.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.EventType;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.collect.ImmutableSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * QoS events go to the event manager: each metric becomes a QoS event named after the metric,
 * tagged with the title, its attributes as the JSON body; events set for immediate upload get
 * their own type and blacklisted events are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QoSMetricEventSenderTest {
    private final List<EventData> mQueued = new ArrayList<>();
    private QoSMetricEventSender mSender;

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        // Both singletons are reset so that storage or events from an earlier test do not carry
        // over. Storage is set up first, ahead of the event manager.
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        EventManager.resetInstance();
        final EventManager eventManager = EventManager.getInstance();
        eventManager.setInitializationDependencies(app);
        eventManager.initialize();
        final EventModelFactory capture = data -> {
            mQueued.add(data);
            return new AbstractEvent(data, new DefaultEventPolicy()) {
                @Override
                public EventResponse process(final EventPersistance persistance) {
                    return EventResponse.forSkipped();
                }
            };
        };
        // Both types use the same factory, so normal and immediate events land in one list in the
        // order they were sent.
        eventManager.registerEventType(EventType.QOS, capture);
        eventManager.registerEventType(EventType.QOS_IMMEDIATE, capture);

        // The first set holds metrics to drop; the second holds metrics sent as immediate QoS
        // events, as the assertions below bear out.
        mSender = new QoSMetricEventSender(eventManager, ImmutableSet.of("Blocked"),
                ImmutableSet.of("PlaybackError"), false, false, Identity.getInstance());
    }

    @Test
    public void metricsAreQueuedAsQosEvents() throws Exception {
        mSender.send("PlaybackStart", "app-session", new MetricsBuilder().asin("B00TITLE").eventSubtype("Streaming"));
        mSender.send("Blocked", "app-session", new MetricsBuilder().note("dropped"));
        mSender.send("PlaybackError", "app-session", new MetricsBuilder().errorSeverity(2));

        // Three sends give two events, because the blacklisted Blocked metric never reaches the
        // factory.
        assertEquals(2, mQueued.size());
        final EventData start = mQueued.get(0);
        assertEquals(EventType.QOS, start.getType());
        assertEquals("PlaybackStart", start.getName());
        assertEquals("app-session", start.getSessionId());
        // The ASIN from the metrics becomes the event's tag, and the metric name is repeated in
        // the JSON body as eventType.
        assertEquals("B00TITLE", start.getTag());
        final JSONObject body = new JSONObject(start.getBody());
        assertEquals("Streaming", body.getString("eventSubtype"));
        assertEquals("PlaybackStart", body.getString("eventType"));

        assertEquals(EventType.QOS_IMMEDIATE, mQueued.get(1).getType());
        assertTrue(mQueued.get(1).getBody().contains("\"errorSeverity\":2"));
    }
}
