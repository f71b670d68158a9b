/*
 * Sends metrics through the FreeTimeMetricsRecorder module on each channel and checks where each
 * one lands. Operational and performance metrics become counters and timers among
 * AndroidMetricsFactoryImpl's recorded events, and log lines go to the log_1 file. Business
 * metrics go to a Kinesis recorder whose directory and stream depend on whether an account is
 * signed in. To check them, submitted points KinesisRecorder at a local MockWebServer, waits for
 * the record on disk, forces a submit and scans requests until one carries the event. tearDown
 * undoes the endpoint change and stops the server.
 */
package com.amazon.tahoe.react;

import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.tahoe.react.modules.FreeTimeMetricsRecorder;
import com.amazon.tahoe.react.utils.Pfm;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.signInThroughModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
public class MetricsRoutingTest {
    private final MockWebServer kinesis = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Undoes the setEndpoint call made in submitted, so later tests do not post to this
        // server.
        KinesisRecorder.setEndpoint(null);
        kinesis.shutdown();
    }

    @Test
    public void routesEachChannelToItsRecorder() throws Exception {
        FreeTimeMetricsRecorder metrics = module(FreeTimeMetricsRecorder.class);
        WritableMap attributes = Arguments.createMap();
        attributes.putString("feature", "Home");
        // The count taken here bounds the sublist below to events recorded after this point.
        int dcmBefore = AndroidMetricsFactoryImpl.getRecordedEvents().size();

        metrics.recordMetric("HomeShown", "business", attributes);
        metrics.recordMetric("HomeFailed", "operational", null);
        metrics.recordMetric("HomeLoaded", "performance", durationOf("250"));
        metrics.recordMetric("home log line", "log", null);
        // An unknown channel is expected to be dropped: the filter below also matches "Ignored",
        // so a stray event for it would raise the count.
        metrics.recordMetric("Ignored", "noSuchChannel", null);

        // The started app records in the background too: only this test's metrics are counted.
        List<MetricEvent> recorded = AndroidMetricsFactoryImpl.getRecordedEvents();
        // Keeps events from this test's range whose counter or timer names start with "Home" or
        // equal "Ignored". The business and log metrics must not appear here, so exactly two
        // remain: HomeFailed as a counter of 1.0, and HomeLoaded as a 250.0 timer parsed from the
        // "250" duration string.
        List<MetricEvent> dcm = recorded.subList(dcmBefore, recorded.size()).stream().filter(event ->
                Stream.concat(event.getCounters().keySet().stream(), event.getTimers().keySet().stream())
                        .anyMatch(name -> name.startsWith("Home") || name.equals("Ignored"))).collect(Collectors.toList());
        assertEquals(2, dcm.size());
        assertEquals(1.0, dcm.get(0).getCounters().get("HomeFailed"), 0);
        assertEquals(250.0, dcm.get(1).getTimers().get("HomeLoaded"), 0);
        String log = new String(Files.readAllBytes(new File(app().getFilesDir(), "log_1").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("home log line"));

        // Before sign-in, business records go to the unauth recorder's directory and stream.
        RecordedRequest request = submitted("unauth_kinesis", "HomeShown");
        assertEquals("/kinesis/NorthstarAndroidMetricsProd", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"event_type\":\"HomeShown\""));
        assertTrue(body, body.contains("\"feature\":\"Home\""));
        assertTrue(body, body.contains("\"client_version\":\"" + BuildConfig.VERSION_NAME + "\""));
    }

    @Test
    public void afterSignInBusinessRecordsGoToTheAuthRecorderOfTheAccountsRegion() throws Exception {
        // The marketplace is set to the UK before signing in with the UK id, so the auth recorder
        // is expected to use the eu-west-1 region.
        Pfm.update(Pfm.UK.getId());
        assertEquals(true, signInThroughModule(PARENT, "PFM", Pfm.UK.getId()));
        module(FreeTimeMetricsRecorder.class).recordMetric("ProfileShown", "business", null);

        RecordedRequest request = submitted("auth_kinesis", "ProfileShown");
        assertEquals("/kinesis/NorthstarAndroidAuthProd", request.getPath());
        assertEquals("eu-west-1", request.getHeader("X-Region"));
    }

    /** Waits until the recorder has saved the event, submits all records and returns the request that carried it. */
    private RecordedRequest submitted(String recorderDir, String eventType) throws Exception {
        // Every request gets an empty 200 response, so any batch the recorder submits succeeds.
        kinesis.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        KinesisRecorder.setEndpoint(kinesis.url("/kinesis").toString());
        // Recording happens in the background, so this polls up to 100 times at 50 ms, about 5
        // seconds, for a saved record with the event. If none appears, submission proceeds anyway
        // and the request loop below decides.
        for (int i = 0; i < 100 && !containsRecordWith(app().getDir(recorderDir, 0), eventType); i++) {
            Thread.sleep(50);
        }
        app().getMetricsRecorder().submitAllRecords();
        RecordedRequest request;
        // Other records from the started app may be submitted too, so requests are taken until one
        // mentions the event. clone() reads a copy, leaving the returned request's body unread for
        // the caller. A 5-second wait with no request fails at assertNotNull.
        do {
            request = kinesis.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(request);
        } while (!request.getBody().clone().readUtf8().contains(eventType));
        return request;
    }

    private static WritableMap durationOf(String millis) {
        WritableMap map = Arguments.createMap();
        map.putString("duration_in_milliseconds", millis);
        return map;
    }

    /**
     * The recorder directory holds one subfolder per stream, each holding record files. listFiles
     * returns null for a missing folder, which is treated as empty. A read failure ends the scan
     * with false, and the caller's polling loop tries again.
     */
    private static boolean containsRecordWith(File recorderDir, String text) {
        File[] streams = recorderDir.listFiles();
        for (File stream : streams == null ? new File[0] : streams) {
            File[] records = stream.listFiles();
            for (File record : records == null ? new File[0] : records) {
                try {
                    if (new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(text)) {
                        return true;
                    }
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
