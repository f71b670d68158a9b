/*
 * Checks how UpdateStreamService reports a stop event. The local MockWebServer gets the request,
 * whose path and query must carry the event, the position in seconds and the asin. A SUCCESS
 * message is parsed into the callback's response, while an ERROR status reaches the callback as
 * null. setUp points the base URL setting at the server and builds one DeviceProxy per test.
 * tearDown clears that setting and stops the server.
 */
package com.amazon.tahoe.react.rothko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tahoe.react.auth.MAPOAuthHelper;
import com.amazon.tahoe.react.rothko.deviceproxy.AivUrlUtils;
import com.amazon.tahoe.react.rothko.deviceproxy.DeviceProxy;
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamEvent;
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamService;
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamServiceResponse;
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamStatusCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The video player's stop report: an UpdateStream STOP event with the position, through DeviceProxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateStreamServiceTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The queue holds Object, so the error test can store the string "null" as a marker, since
     * ArrayBlockingQueue rejects null elements.
     */
    private final BlockingQueue<Object> responses = new ArrayBlockingQueue<>(1);
    private DeviceProxy deviceProxy;

    @Before
    public void setUp() throws Exception {
        server.start();
        AivUrlUtils.INSTANCE.setBaseUrlSetting(server.url("/").toString().replaceAll("/$", ""));
        deviceProxy = new DeviceProxy(new MAPOAuthHelper(new MAPAccountManager(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        AivUrlUtils.INSTANCE.setBaseUrlSetting(null);
        server.shutdown();
    }

    @Test
    public void stopEventSendsThePositionInSeconds() throws Exception {
        // The status code travels inside message, and body holds the stream flag.
        server.enqueue(new MockResponse().setBody("{\"message\":{\"statusCode\":\"SUCCESS\",\"body\":{\"canStream\":true}}}"));

        // A position of 125 seconds goes out unchanged as timecode=125, and the stop event is
        // written as STOP.
        UpdateStreamService.INSTANCE.updateStream("B0TITLE", 125L, UpdateStreamEvent.stop, deviceProxy, response -> {
            responses.add(response);
            return null;
        });

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        Uri uri = Uri.parse(request.getRequestUrl().toString());
        assertEquals("/cdp/usage/UpdateStream", uri.getPath());
        assertEquals("STOP", uri.getQueryParameter("event"));
        assertEquals("125", uri.getQueryParameter("timecode"));
        assertEquals("B0TITLE", uri.getQueryParameter("asin"));
        // The cast is needed because the shared queue is typed Object.
        UpdateStreamServiceResponse response = (UpdateStreamServiceResponse) responses.poll(10, TimeUnit.SECONDS);
        assertEquals(UpdateStreamStatusCode.success, response.getStatusCode());
        assertTrue(response.getCanStream());
    }

    @Test
    public void errorStatusReachesTheCallbackAsNull() throws Exception {
        // The HTTP status is 200; the failure is only in the message's statusCode, and that alone
        // must make the service report null.
        server.enqueue(new MockResponse().setBody("{\"message\":{\"statusCode\":\"ERROR\",\"body\":{\"message\":\"no\"}}}"));

        UpdateStreamService.INSTANCE.updateStream("B0TITLE", 5L, UpdateStreamEvent.stop, deviceProxy, response -> {
            // A null response is recorded as the string "null".
            responses.add(response == null ? "null" : response);
            return null;
        });

        // A poll that times out returns a real null, which does not equal the string marker, so a
        // missing callback fails this check as well.
        assertEquals("null", responses.poll(10, TimeUnit.SECONDS));
    }
}
