/*
 * Checks that a signed-in account fetches a playback token from the videoToken endpoint with a
 * request signed by AWS Signature Version 4. A second refresh while the token is fresh must return
 * it again without another request. The API client's endpoint is pointed at a local mock server
 * for the test and reset in the finally block.
 */
package com.amazon.tahoe.react;

import android.os.Looper;

import com.amazon.tahoe.react.rothko.PlaybackTokenManager;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.signInThroughModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
public class PlaybackTokenTest {

    @Test
    public void signedInAccountGetsASignedTokenFetchThatIsReusedWhileFresh() throws Exception {
        MockWebServer server = new MockWebServer();
        // One response is queued; the request count checked at the end shows the second refresh
        // never called the server.
        server.enqueue(new MockResponse().setBody("{\"body\":\"token-1\"}"));
        server.start();
        ApiClientFactory.setEndpointOverride(server.url("/").toString().replaceAll("/$", ""));
        try {
            // The customer attributes are given as key, value pairs: the key PFM paired with a
            // marketplace id.
            signInThroughModule(PARENT, "PFM", "ATVPDKIKX0DER");
            PlaybackTokenManager tokens = app().getPlaybackTokenManager();
            shadowOf(Looper.getMainLooper()).idle();

            // Each refresh runs on its own worker thread, off the main thread, and is awaited with
            // a 20-second limit.
            Future<String> first = Executors.newSingleThreadExecutor().submit(tokens::refreshPlaybackTokenIfNeeded);
            assertEquals("token-1", first.get(20, TimeUnit.SECONDS));
            String second = Executors.newSingleThreadExecutor().submit(tokens::refreshPlaybackTokenIfNeeded)
                    .get(20, TimeUnit.SECONDS);

            RecordedRequest request = server.takeRequest();
            assertEquals("/videoToken", request.getPath());
            // AWS4-HMAC-SHA256 is the algorithm name that begins an AWS Signature Version 4
            // Authorization header.
            assertTrue(request.getHeader("Authorization").startsWith("AWS4-HMAC-SHA256"));
            assertEquals("token-1", second);
            assertEquals(1, server.getRequestCount());
        } finally {
            ApiClientFactory.setEndpointOverride(null);
            server.shutdown();
        }
    }
}
