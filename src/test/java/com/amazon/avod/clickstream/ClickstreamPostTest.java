/*
 * Follows a clickstream entry from ClickstreamEventLogger to the mock server. The entry is
 * reported with an account token and ends up as a POST to /cdp/usage/Clickstream with a bearer
 * Authorization header. Its body holds an EntryList whose first entry carries the builder's fields
 * under their wire names. setUp starts the server and then initializes network, storage,
 * EventManager and Clickstream in turn, resetting each singleton first so no earlier test's
 * instance is reused. A second test checks that ActivityPageHitReporter still holds the page given
 * to transition after onPause and onResume.
 */
package com.amazon.avod.clickstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.client.activity.clickstream.ActivityPageHitReporter;
import com.amazon.avod.clickstream.api.ClickstreamDataBuilder;
import com.amazon.avod.clickstream.logger.event.ClickstreamEventLogger;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoBuilder;
import com.amazon.avod.clickstream.page.PageType;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.internal.TokenKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A clickstream entry reported through the clickstream logger is queued with the EventManager,
 * gathered into a clickstream batch and posted to the local server when the events are flushed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClickstreamPostTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        ServiceCallTest.startServiceLayer(mServer);
        final Application app = RuntimeEnvironment.getApplication();
        NetworkConnectionManager.getInstance().initialize(app);
        StorageHelper.resetInstance();
        // Storage is built from the app's non-shared storage with a no-op SD card helper.
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(app);
        EventManager.getInstance().initialize();
        Clickstream.resetInstance();
        Clickstream.getInstance().initialize(app);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void reportedEntryIsPostedInABatchOnFlush() throws Exception {
        // One empty JSON reply answers the batch post.
        mServer.enqueue(new MockResponse().setBody("{}"));

        new ClickstreamEventLogger().report(ClickstreamDataBuilder.newBuilder()
                .withRefMarker("atv_dp_play")
                .withHitType(HitType.PAGE_TOUCH)
                .withPageAction(PageAction.PLAY_STREAM)
                .withPageInfo(PageInfoBuilder.newBuilder(PageType.DETAIL).build())
                .withSessionId("session-1")
                .build(), TokenKey.forAccount(ServiceCallTest.ACCOUNT));

        // The first pass adds the queued entry to a batch; a forced pass sends the batch.
        RecordedRequest request = null;
        // Runs at most three flush passes and stops as soon as a request reaches the server; if
        // none of them sends one, request stays null and assertNotNull below fails.
        for (int i = 0; i < 3 && request == null; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Clickstream.getInstance().flushEventsAsync(done::countDown);
            // await's result is ignored, so a pass that doesn't finish within 10 s just moves on
            // to the server check.
            done.await(10, TimeUnit.SECONDS);
            request = mServer.takeRequest(1, TimeUnit.SECONDS);
        }

        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/cdp/usage/Clickstream", request.getRequestUrl().encodedPath());
        // getHeader returns null when the header is absent, so a missing Authorization header
        // fails here with a NullPointerException rather than an assertion message.
        assertTrue(request.getHeader("Authorization").startsWith("Bearer "));
        // Only the first entry of the posted EntryList is checked.
        final JSONObject entry = new JSONObject(request.getBody().readUtf8()).getJSONArray("EntryList").getJSONObject(0);
        assertEquals("atv_dp_play", entry.getString("refMarker"));
        // The enum values go out as wire strings: PAGE_TOUCH as pageTouch, PLAY_STREAM as
        // PlayStream and DETAIL as Detail.
        assertEquals("pageTouch", entry.getString("hitType"));
        assertEquals("PlayStream", entry.getString("action"));
        assertEquals("Detail", entry.getString("pageType"));
        // Only that additionalData contains an appSt: item is checked, not its value.
        assertTrue(entry.getString("additionalData").contains("appSt:"));
    }

    @Test
    public void pageHitReporterKeepsItsPageAcrossPauseAndResume() {
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        final PageInfo detail = PageInfoBuilder.newBuilder(PageType.DETAIL).build();
        // The page hit itself is left out here; the hit's metric needs the app's version properties.
        final ActivityPageHitReporter reporter = new ActivityPageHitReporter(PageInfoBuilder.newBuilder(PageType.DETAIL).build()) {
            // The empty override stops the transition from being reported, so the test needs no
            // metric setup.
            @Override
            protected void reportTransition(final RefData refData, final PageInfo targetPage) {
            }
        };
        reporter.onCreate(activity, null);
        reporter.transition(RefData.fromRefMarker("atv_dp"), detail);

        reporter.onPause(activity);
        reporter.onResume(activity);

        // assertSame requires the exact PageInfo passed to transition, not the separately built
        // DETAIL page given to the constructor.
        assertSame(detail, reporter.getPageInfo());
    }
}
