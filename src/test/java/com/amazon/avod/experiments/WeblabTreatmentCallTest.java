/*
 * Runs the weblab treatment call against a local MockWebServer, reusing ServiceCallTest's service
 * layer setup. The test queues a canned TreatmentList answer and runs a sync request for two
 * weblab names through ServiceClient. It then checks both the parsed name-to-treatment map and the
 * request the server recorded.
 */
package com.amazon.avod.experiments;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.ServiceClient;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The weblab treatment call of a weblab sync: the names are posted to the local server and its
 * answer is parsed into each weblab's treatment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeblabTreatmentCallTest {
    /**
     * A fresh server per test instance, so each test's queued responses and recorded requests stay
     * separate.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        // Points the service endpoint at this server's root URL, so the request lands here.
        ServiceCallTest.startServiceLayer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void treatmentsOfTheRequestedWeblabsAreParsed() throws Exception {
        // Each entry pairs a weblabName with a treatmentName; the parser is expected to turn them
        // into map entries.
        mServer.enqueue(new MockResponse().setBody("{\"TreatmentList\":["
                + "{\"weblabName\":\"AV_PLAYER_1\",\"treatmentName\":\"T1\"},"
                + "{\"weblabName\":\"AV_PLAYER_2\",\"treatmentName\":\"C\"}]}"));

        // executeSync blocks until the response is parsed; getValue then gives the map.
        final ImmutableMap<String, String> treatments = ServiceClient.getInstance().executeSync(
                new Weblabs.WeblabRequestBuilder(new Weblabs.WeblabResponseParser())
                        .newSyncRequest(ImmutableSet.of("AV_PLAYER_1", "AV_PLAYER_2"), ServiceCallTest.ACCOUNT))
                .getValue();

        assertEquals(ImmutableMap.of("AV_PLAYER_1", "T1", "AV_PLAYER_2", "C"), treatments);
        // Waits up to ten seconds, so a request that never arrives fails the test instead of
        // hanging it.
        final RecordedRequest request = mServer.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/cdp/usage/GetWeblabTreatment", request.getRequestUrl().encodedPath());
        // Two names were requested, so the posted WeblabList holds two entries.
        assertEquals(2, new JSONObject(request.getBody().readUtf8()).getJSONArray("WeblabList").length());
    }
}
