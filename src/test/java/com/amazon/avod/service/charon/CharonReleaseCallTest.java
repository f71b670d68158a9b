/*
 * Checks the download service's release call end to end against a MockWebServer that the service
 * layer is pointed at before each test. The test queues one canned JSON answer and builds a
 * two-title release request. It executes the request synchronously and asserts the parsed
 * per-title results. It then inspects the HTTP request the server actually received.
 */
package com.amazon.avod.service.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.ServiceClient;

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
 * The download service's release call: the titles are posted to the local server and the answer
 * is parsed into one status per title (a failure without a reason becomes REASON_MISSING).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CharonReleaseCallTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        // The server must be started first, so that its URL exists when it is handed to the
        // service layer.
        ServiceCallTest.startServiceLayer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void releasePostsTitlesAndParsesEachStatus() throws Exception {
        // The canned body answers the next request; t2 fails and carries no reason field.
        mServer.enqueue(new MockResponse().setBody(
                "{\"results\":{\"t1\":{\"status\":\"SUCCESS\"},\"t2\":{\"status\":\"FAILURE\"}}}"));

        final CharonReleaseApi.ReleaseResponse response = ServiceClient.getInstance().executeSync(
                CharonReleaseApi.requestBuilder()
                        .addTitle("t1", OwnerApplicationType.DEFAULT_ANDROID)
                        .addTitle("t2", OwnerApplicationType.DEFAULT_ANDROID)
                        .setAccountId(ServiceCallTest.ACCOUNT)
                        .build()).getValue();

        assertTrue(response.getResults().get("t1").isSuccess());
        final EntryStatus failed = response.getResults().get("t2");
        assertFalse(failed.isSuccess());
        assertEquals(EntryStatus.ClientErrorCode.REASON_MISSING, failed.getClientErrorCode().get());

        // This waits up to 10 seconds for the recorded request and yields null if none came.
        final RecordedRequest request = mServer.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals(CharonApiName.RELEASE.getApiPath(), request.getRequestUrl().encodedPath());
        // The posted JSON holds one entry in titles for each addTitle call, two here.
        assertEquals(2, new JSONObject(request.getBody().readUtf8()).getJSONArray("titles").length());
        // The service layer attaches a bearer token to the call.
        assertTrue(request.getHeader("Authorization").startsWith("Bearer "));
    }
}
