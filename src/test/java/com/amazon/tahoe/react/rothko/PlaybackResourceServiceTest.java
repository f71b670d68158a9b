/*
 * Points the video service base URL at a local MockWebServer, calls getPlaybackResources with a
 * DeviceProxy built on the MAP account manager, and checks both the request that was sent and the
 * fields parsed into the callback's response. The callback arrives on another thread, so its
 * result is handed over through a blocking queue or a latch, each with a 10 second timeout.
 * tearDown sets the base URL setting back to null, so no later test talks to this closed server.
 */
package com.amazon.tahoe.react.rothko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tahoe.react.auth.MAPOAuthHelper;
import com.amazon.tahoe.react.rothko.deviceproxy.AivUrlUtils;
import com.amazon.tahoe.react.rothko.deviceproxy.DeviceProxy;
import com.amazon.tahoe.react.rothko.deviceproxy.PlaybackResourceService;
import com.amazon.tahoe.react.rothko.deviceproxy.PlaybackResourceServiceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The video player's resume point and season title, from the playback-resource service through DeviceProxy. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackResourceServiceTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The request path asserted below begins with a single slash, so the server URL's trailing
        // slash is stripped.
        AivUrlUtils.INSTANCE.setBaseUrlSetting(server.url("/").toString().replaceAll("/$", ""));
    }

    @After
    public void tearDown() throws Exception {
        AivUrlUtils.INSTANCE.setBaseUrlSetting(null);
        server.shutdown();
    }

    @Test
    public void resumePointAndSeasonTitleComeFromTheResponse() throws Exception {
        // The resume point is the bookmark's timecodeSec (95). The season title comes from the
        // first TV ancestor's catalog title, not from the episode's own title.
        server.enqueue(new MockResponse().setBody("{\"whisperSyncBookmark\":{\"timecodeSec\":95},"
                + "\"catalogMetadata\":{\"catalog\":{\"title\":\"Episode 2\"},"
                + "\"family\":{\"tvAncestors\":[{\"catalog\":{\"title\":\"Season 1\"}}]}}}"));
        // The queue holds one element: a second callback would make add throw, and that error
        // would surface only on the callback's thread.
        BlockingQueue<PlaybackResourceServiceResponse> responses = new ArrayBlockingQueue<>(1);
        DeviceProxy deviceProxy = new DeviceProxy(new MAPOAuthHelper(
                new MAPAccountManager(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication()));

        // The callback type has a return value, which this test ignores, so it returns null.
        PlaybackResourceService.INSTANCE.getPlaybackResources("B0TITLE", deviceProxy, response -> {
            responses.add(response);
            return null;
        });

        // Parsing the recorded URL lets the path and the asin query parameter be checked
        // separately.
        Uri uri = Uri.parse(server.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().toString());
        assertEquals("/cdp/catalog/GetPlaybackResources", uri.getPath());
        assertEquals("B0TITLE", uri.getQueryParameter("asin"));
        PlaybackResourceServiceResponse response = responses.poll(10, TimeUnit.SECONDS);
        // The getter returns a boxed Long, so the expected value is boxed too.
        assertEquals(Long.valueOf(95), response.getVideoProgressInSeconds());
        assertEquals("Season 1", response.getCatalogMetaData().getSeasonTitle());
    }

    @Test
    public void aServerErrorStillCallsBackWithNoResponse() throws Exception {
        // An HTTP 500 with an empty body.
        server.enqueue(new MockResponse().setResponseCode(500));
        CountDownLatch calledBack = new CountDownLatch(1);
        DeviceProxy deviceProxy = new DeviceProxy(new MAPOAuthHelper(
                new MAPAccountManager(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication()));

        PlaybackResourceService.INSTANCE.getPlaybackResources("B0TITLE", deviceProxy, response -> {
            // The latch counts down only for a null response, so a non-null callback leaves the
            // await to time out and fail.
            if (response == null) {
                calledBack.countDown();
            }
            return null;
        });

        assertTrue(calledBack.await(10, TimeUnit.SECONDS));
    }
}
