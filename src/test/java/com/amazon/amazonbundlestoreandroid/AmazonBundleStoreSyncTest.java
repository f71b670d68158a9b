/*
 * Drives the bundle store's JS-facing module through sync calls against the mock server set up by
 * the base class. Each test checks what the sync requests, how its promise settles, and which
 * bundle selection is left afterwards. Each test enqueues responses in the order sync is expected
 * to fetch them. It then waits on the promise through the main looper before reading recorded
 * requests, so takeRequest returns them in call order.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;

import okhttp3.mockwebserver.RecordedRequest;

public class AmazonBundleStoreSyncTest extends BundleStoreTestBase {

    @Test
    public void syncRefusesBundleSignedOutsideTheCarriedTrustStore() throws Exception {
        // Enqueues the metadata, the bundle bytes and the certificate, in that order; the
        // assertions below expect sync to fetch them in exactly this order.
        offerBundleSignedOutsideTheTrustStore(server);
        // Captured before sync so the end of the test can confirm that a rejected update leaves
        // the reported bundle path unchanged.
        String bundleBefore = AmazonBundleStore.getJSBundleFile();

        PromiseImpl promise = new PromiseImpl();
        module.sync(promise);
        awaitSettled(promise);

        // The first request is the metadata query, carrying the environment key and app version
        // that the base class passes to init.
        RecordedRequest metadata = server.takeRequest();
        assertEquals("/metadata", metadata.getRequestUrl().encodedPath());
        assertEquals("segment-a", metadata.getRequestUrl().queryParameter("environmentKey"));
        assertEquals("2.5.0", metadata.getRequestUrl().queryParameter("appVersion"));
        assertEquals("/bundles/b2", server.takeRequest().getPath());
        assertEquals("/certs/signer.pem", server.takeRequest().getPath());
        assertTrue(promise.isRejected());
        // Passing the message as the assertion text shows the actual rejection reason if it lacks
        // the expected phrase.
        assertTrue(promise.getMessage(), promise.getMessage().contains("trust anchor"));
        // No JSCode directory means the refused bundle was never written to disk, and the load
        // selection stays at its default id.
        assertFalse(jsCodeDir().exists());
        assertEquals("DefaultBundle", SessionSharedPrefs.getInstance().getLoadBundleId());
        assertEquals(bundleBefore, AmazonBundleStore.getJSBundleFile());
    }

    @Test
    public void moduleSettersChangeWhatTheNextSyncAsksFor() throws Exception {
        PromiseImpl setSegment = new PromiseImpl();
        module.setSegmentId("segment-b", setSegment);
        assertEquals("Amazon Bundle Store Environment Key updated to segment-b", setSegment.getValue());
        // With update false, the promise is expected to resolve with the no-update message rather
        // than reject.
        enqueueJson("{\"update\":false}");
        PromiseImpl firstSync = new PromiseImpl();
        module.sync(firstSync);
        assertEquals("There is no bundle update", awaitSettled(firstSync).getValue());
        assertEquals("segment-b", server.takeRequest().getRequestUrl().queryParameter("environmentKey"));

        // An empty key restores the one given to init.
        module.setEnvironmentKey("", new PromiseImpl());
        enqueueJson("{\"update\":false}");
        PromiseImpl secondSync = new PromiseImpl();
        module.sync(secondSync);
        awaitSettled(secondSync);
        RecordedRequest second = server.takeRequest();
        assertEquals("segment-a", second.getRequestUrl().queryParameter("environmentKey"));
        // The test expects this second sync in the same setup to report isFirstRequest as false.
        assertEquals("false", second.getRequestUrl().queryParameter("isFirstRequest"));
    }

    @Test
    public void syncSettlesWhenTheOfferedUpdateIsTheLoadedBundle() throws Exception {
        // Marks b1 as already loaded. Only the metadata response is enqueued, so an offer naming
        // b1 must resolve as no update without any further fetch.
        SessionSharedPrefs.getInstance().setLoadBundleId("b1");
        enqueueJson("{\"update\":true,\"bundleId\":\"b1\",\"bundleVersion\":1,\"buildVersion\":\"1.0\"}");
        PromiseImpl promise = new PromiseImpl();
        module.sync(promise);
        assertEquals("There is no bundle update", awaitSettled(promise).getValue());
    }
}
