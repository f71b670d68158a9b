/*
 * Covers two app-wide lifecycle rules. Recorded metrics are held while the launcher activity is in
 * the foreground and are sent to a local Kinesis endpoint once it goes to the background. The
 * app's onCreate keeps forwarding uncaught exceptions to the default handler that was installed
 * before it. tearDown resets the endpoint and stops the server.
 */
package com.amazon.tahoe.react;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(StartTestSupport.Runner.class)
public class AppLifecycleTest {
    private final MockWebServer kinesis = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        KinesisRecorder.setEndpoint(null);
        kinesis.shutdown();
    }

    @Test
    public void goingToTheBackgroundSubmitsTheRecordedMetrics() throws Exception {
        // Five empty responses are queued so that several upload requests get an answer, though
        // only the first request is checked.
        for (int i = 0; i < 5; i++) {
            kinesis.enqueue(new MockResponse());
        }
        KinesisRecorder.setEndpoint(kinesis.url("/kinesis").toString());
        ActivityController<FreeTimeReactActivity> screen = Robolectric.buildActivity(FreeTimeReactActivity.class).setup();
        app().getMetricsRecorder().recordEvent("Shown", com.amazon.tahoe.react.metrics.EventChannel.BUSINESS);
        // Waits 200 ms, then spends another 200 ms confirming that no request arrived while the
        // activity is in the foreground.
        Thread.sleep(200);
        assertNull(kinesis.takeRequest(200, TimeUnit.MILLISECONDS));

        // pause() and then stop() is the order Android uses when a screen goes to the background.
        screen.pause().stop();

        assertNotNull(kinesis.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void uncaughtExceptionsReachTheHandlerThatWasThereBefore() {
        List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        // onCreate runs after the test's handler is installed. Calling the new default handler
        // must then pass the crash to that earlier handler exactly once.
        app().onCreate();
        IllegalStateException crash = new IllegalStateException("crash");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, seen.size());
        assertEquals(crash, seen.get(0));
    }
}
