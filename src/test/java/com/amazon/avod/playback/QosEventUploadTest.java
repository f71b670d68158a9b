package com.amazon.avod.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.metrics.MetricsBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * QoS events reported through the event manager: with the QoS event types registered by their
 * media component, a queued QoS event is stored, gathered into a QoS batch and posted to the
 * report endpoint of the local server when the QoS events are flushed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QosEventUploadTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        ServiceCallTest.startServiceLayer(mServer);
        final Application app = RuntimeEnvironment.getApplication();
        // Batched QoS events wait for Wi-Fi unless their config allows sending over the WAN.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The manager is a process-wide singleton: let it read this test's connectivity, not an earlier test's.
        final Field managerContext = NetworkConnectionManager.class.getDeclaredField("mContext");
        managerContext.setAccessible(true);
        managerContext.set(NetworkConnectionManager.getInstance(), null);
        NetworkConnectionManager.getInstance().initialize(app);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(app);
        EventManager.getInstance().initialize();
        new QosEventModelMediaComponent().initialize();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void queuedQosEventIsPostedInABatchOnFlush() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{}"));

        // A QoS event as the QoS sender stores it: the metrics as its body, for the signed-in account.
        EventManager.getInstance().queueEventAsync(new BaseEventData(EventType.QOS, "PlaybackStart", "session-1",
                EventPriority.MediumLow, "B00TITLE",
                new MetricsBuilder().eventType("PlaybackStart").eventSubtype("Streaming").build().getJsonString(),
                TokenKey.forAccount(ServiceCallTest.ACCOUNT)));

        // The first pass adds the queued event to a batch; a forced pass sends the batch.
        RecordedRequest request = null;
        for (int i = 0; i < 3 && request == null; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            EventManager.getInstance().flush(QOSEventConfig.INSTANCE, done::countDown);
            done.await(10, TimeUnit.SECONDS);
            request = mServer.takeRequest(1, TimeUnit.SECONDS);
        }

        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/cdp/usage/ReportEvent", request.getRequestUrl().encodedPath());
        JSONArray events = null;
        for (final String pair : request.getBody().readUtf8().split("&")) {
            final String[] keyValue = pair.split("=", 2);
            if ("events".equals(URLDecoder.decode(keyValue[0], "UTF-8"))) {
                events = new JSONArray(URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        assertNotNull(events);
        assertEquals(1, events.length());
        final JSONObject event = events.getJSONObject(0);
        assertEquals("PlaybackStart", event.getString("eventType"));
        assertEquals("Streaming", event.getString("eventSubtype"));
    }
}
