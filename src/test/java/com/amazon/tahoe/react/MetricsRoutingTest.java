package com.amazon.tahoe.react;

import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.tahoe.react.modules.FreeTimeMetricsRecorder;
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

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
public class MetricsRoutingTest {
    private final MockWebServer kinesis = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        KinesisRecorder.setEndpoint(null);
        kinesis.shutdown();
    }

    @Test
    public void routesEachChannelToItsRecorder() throws Exception {
        FreeTimeMetricsRecorder metrics = module(FreeTimeMetricsRecorder.class);
        WritableMap attributes = Arguments.createMap();
        attributes.putString("feature", "Home");
        int dcmBefore = AndroidMetricsFactoryImpl.getRecordedEvents().size();

        metrics.recordMetric("HomeShown", "business", attributes);
        metrics.recordMetric("HomeFailed", "operational", null);
        metrics.recordMetric("HomeLoaded", "performance", durationOf("250"));
        metrics.recordMetric("home log line", "log", null);
        metrics.recordMetric("Ignored", "noSuchChannel", null);

        List<MetricEvent> dcm = AndroidMetricsFactoryImpl.getRecordedEvents();
        assertEquals(dcmBefore + 2, dcm.size());
        assertEquals(1.0, dcm.get(dcmBefore).getCounters().get("HomeFailed"), 0);
        assertEquals(250.0, dcm.get(dcmBefore + 1).getTimers().get("HomeLoaded"), 0);
        String log = new String(Files.readAllBytes(new File(app().getFilesDir(), "log_1").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("home log line"));

        kinesis.enqueue(new MockResponse());
        kinesis.enqueue(new MockResponse());
        KinesisRecorder.setEndpoint(kinesis.url("/kinesis").toString());
        waitForSavedRecords();
        app().getMetricsRecorder().submitAllRecords();
        RecordedRequest request = kinesis.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        String body = request.getBody().readUtf8();
        if (!body.contains("HomeShown")) {
            request = kinesis.takeRequest(5, TimeUnit.SECONDS);
            body = request.getBody().readUtf8();
        }
        assertEquals("/kinesis/NorthstarAndroidMetricsProd", request.getPath());
        assertTrue(body, body.contains("\"event_type\":\"HomeShown\""));
        assertTrue(body, body.contains("\"feature\":\"Home\""));
    }

    private static WritableMap durationOf(String millis) {
        WritableMap map = Arguments.createMap();
        map.putString("duration_in_milliseconds", millis);
        return map;
    }

    private static void waitForSavedRecords() throws InterruptedException {
        File stream = new File(app().getDir("unauth_kinesis", 0), "NorthstarAndroidMetricsProd");
        for (int i = 0; i < 100 && !containsRecordWith(stream, "HomeShown"); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean containsRecordWith(File stream, String text) {
        File[] records = stream.listFiles();
        if (records == null) {
            return false;
        }
        for (File record : records) {
            try {
                if (new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            } catch (java.io.IOException e) {
                return false;
            }
        }
        return false;
    }
}
