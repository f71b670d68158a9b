package com.amazon.avod.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.events.EventManager;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoSdkTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * An insights report (the auto-downloads settings the downloads reporter sends) on the started app
 * (the video SDK loaded, insights reporting turned on by the server's setting) is queued with the
 * EventManager, gathered into an insights batch and posted to the local server when the insights
 * events are flushed.
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: it loads the SDK (see PlayerSdkTest).
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.insights"})
public class InsightsEventPostTest {

    @Test
    public void reportIsPostedInABatchOnFlush() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null, "insights_isReportingEnabled_prod", "true")) {
            services.loadSdk();

            InsightsEventReporter.getInstance().reportAutoDownloadsSettings(true, 3, false);

            // The report is queued from the reporter's own thread; the first pass batches it, a forced pass sends it.
            RecordedRequest request = null;
            for (int i = 0; i < 5 && request == null; i++) {
                final CountDownLatch done = new CountDownLatch(1);
                EventManager.getInstance().flush(InsightsConfig.getInstance().getBatchedConfig(), done::countDown);
                done.await(10, TimeUnit.SECONDS);
                for (RecordedRequest r = services.server.takeRequest(1, TimeUnit.SECONDS); r != null && request == null;
                        r = services.server.takeRequest(1, TimeUnit.SECONDS)) {
                    request = r.getPath().startsWith("/cdp/insights/") ? r : null;
                }
            }

            assertEquals("POST", request.getMethod());
            assertEquals("/cdp/insights/reportEvent/v1/android", request.getRequestUrl().encodedPath());
            assertTrue(request.getHeader("Authorization").startsWith("Bearer "));
            final JSONObject event = new JSONArray(request.getBody().readUtf8()).getJSONObject(0);
            assertEquals("AutoDownloadsSettings", event.getString("eventSubtype"));
            assertEquals(3, event.getJSONObject(InsightsEventType.DOWNLOAD.getBlockId()).getInt("episodesToDownload"));
        }
    }
}
