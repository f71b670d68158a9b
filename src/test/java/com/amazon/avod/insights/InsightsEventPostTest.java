package com.amazon.avod.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.app.InstallationSource;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.identity.Device;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * An insights report (the auto-downloads settings the downloads reporter sends) is built once the
 * reporter is initialized as the start does, queued with the EventManager, gathered into an
 * insights batch and posted to the local server when the insights events are flushed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InsightsEventPostTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        ServiceCallTest.startServiceLayer(mServer);
        // Weblabs read before the weblab client starts are logged, as on a release build, not thrown.
        Throwables2.setDebugBuild(false);
        final Application app = RuntimeEnvironment.getApplication();
        NetworkConnectionManager.getInstance().initialize(app);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(app);
        EventManager.getInstance().initialize();
        // What the event factory reads into every event: identity, screen, device, locale.
        Identity.setInstance(new SignedInTestIdentity());
        ConfigurationCache.getInstance().initialize(app);
        VersionProperties.getInstance().initialize(InstallationSource.SDK, 1);
        // The device as the start would have read it from the sign-in library's device store.
        DeviceProperties.setInstance(new DeviceProperties() {
            @Override public String getDeviceId() { return "device-1"; }
            @Override public String getDeviceTypeId() { return "A3EFHJ9BGBJ8L2"; }
            @Override public Device getDevice() { return Device.ThirdParty_AndroidTV; }
            @Override public String getATVClientVersion() { return "1.0"; }
        });
        SystemLocaleTracker.resetInstance();
        Localization.resetInstance();
        Localization.getInstance().initialize(app, ActiveActivities.getInstance(), () -> ImmutableList.of(Locale.US));
        try {
            // A third-party device with no preload partner: no associate tag.
            AssociateTagManager.getInstance().initialize(app, android.R.string.ok, context -> null);
        } catch (final IllegalStateException alreadyInitializedInThisProcess) {
            // another test of this run set it up
        }
        InsightsEventReporter.resetInstance();
        InsightsEventReporter.getInstance().initialize(app);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void reportIsPostedInABatchOnFlush() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{}"));

        InsightsEventReporter.getInstance().reportAutoDownloadsSettings(true, 3, false);

        // The report is queued from the reporter's own thread; the first pass batches it, a forced pass sends it.
        RecordedRequest request = null;
        for (int i = 0; i < 5 && request == null; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            EventManager.getInstance().flush(InsightsConfig.getInstance().getBatchedConfig(), done::countDown);
            done.await(10, TimeUnit.SECONDS);
            request = mServer.takeRequest(1, TimeUnit.SECONDS);
        }

        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/cdp/insights/reportEvent/v1/android-dev", request.getRequestUrl().encodedPath());
        assertTrue(request.getHeader("Authorization").startsWith("Bearer "));
        final JSONArray events = new JSONArray(request.getBody().readUtf8());
        final JSONObject event = events.getJSONObject(0);
        assertEquals("AutoDownloadsSettings", event.getString("eventSubtype"));
        assertEquals(3, event.getJSONObject(InsightsEventType.DOWNLOAD.getBlockId()).getInt("episodesToDownload"));
    }
}
