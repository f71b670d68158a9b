/*
 * Checks the bundle store's update check that runs when the launcher starts, against a local
 * server offering a bundle whose signer does not chain to the embedded trust store. The test
 * records the current bundle file and metric count, starts the activity and waits for the
 * updater's metric event. It then checks that the event is a failure carrying the trust-anchor
 * message, and that metadata, bundle and certificate were fetched in that order. Finally it checks
 * that no JSCode directory exists and that the bundle file is unchanged.
 */
package com.amazon.tahoe.react;

import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.amazonbundlestoreandroid.BuildConfig;
import com.amazon.amazonbundlestoreandroid.BundleStoreTestBase;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants;
import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.MetricEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bundle store's update check that the launcher's start makes. */
@RunWith(StartTestSupport.Runner.class)
public class BundleUpdateStartTest {
    private final MockWebServer bundleStore = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        bundleStore.shutdown();
    }

    @Test
    public void theStartCheckRefusesAnOfferedBundleThatDoesNotChainToTheEmbeddedTrustStore() throws Exception {
        BundleStoreTestBase.offerBundleSignedOutsideTheTrustStore(bundleStore);
        GenericController.setBaseUrl(bundleStore.url("/").toString());
        String bundleBefore = AmazonBundleStore.getJSBundleFile();
        // Only events recorded after this count belong to this start, and the loop below looks at
        // that tail alone.
        int eventsBefore = AndroidMetricsFactoryImpl.getRecordedEvents().size();

        Robolectric.buildActivity(FreeTimeReactActivity.class).setup();

        // The check ends in the updater's failure event, handed over on the main looper.
        MetricEvent failure = null;
        // Waits up to 20 seconds, idling the main looper and sleeping 10 ms on each pass.
        long end = System.currentTimeMillis() + 20000;
        while (failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            List<MetricEvent> events = AndroidMetricsFactoryImpl.getRecordedEvents();
            // Every matching event of the service's program overwrites failure, so the last match
            // in a pass is the one kept.
            for (MetricEvent event : events.subList(eventsBefore, events.size())) {
                if (BuildConfig.SERVICE_NAME.equals(event.getProgram())) {
                    failure = event;
                }
            }
        }
        assertEquals(ABSMetricsConstants.EventNames.FAILURE, failure.getStrings().get(ABSMetricsConstants.EventConstants.EVENT_NAME));
        // takeRequest returns requests in the order they arrived: metadata, then the offered
        // bundle b2, then the signer's certificate. encodedPath leaves out any query on the
        // metadata request, while getPath compares the full request target for the other two.
        assertEquals("/metadata", bundleStore.takeRequest().getRequestUrl().encodedPath());
        assertEquals("/bundles/b2", bundleStore.takeRequest().getPath());
        assertEquals("/certs/signer.pem", bundleStore.takeRequest().getPath());
        String message = failure.getStrings().get(ABSMetricsConstants.EventConstants.ERROR_MESSAGE);
        assertTrue(message, message.contains("does not chain with any of the trust anchors"));
        // Both checks show the refused bundle was not installed: no JSCode directory exists and
        // the bundle file is the same as before.
        assertFalse(new File(app().getFilesDir(), "JSCode").exists());
        assertEquals(bundleBefore, AmazonBundleStore.getJSBundleFile());
    }
}
