package com.amazon.avod.playback;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.SeekBar;

import com.amazon.avod.content.DashContentSessionTest;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.FreeTimeReactActivity;
import com.amazon.tahoe.react.R;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoPlaybackScreenTest;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.tahoe.react.rothko.VideoPlayerActivity;
import com.amazon.tahoe.react.rothko.deviceproxy.AivUrlUtils;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Playback's QoS events leave the device from the app's start, in the app's order: the launcher
 * shows, the video SDK loads, and each title is opened from the launcher on the player screen and
 * left back to it. On Wi-Fi, with two titles played and one refused by the playback-resources
 * service (not owned: the screen shows its error), moving between the app's screens posts nothing;
 * leaving the app (its last activity stopped) flushes the event manager, which posts each
 * PlaybackError by itself and the played titles' events in a QoS batch to the SDK's service host on
 * this machine. Each title raises a PlaybackError before its resources are asked for (this emulator
 * has no bitrate adaptation for DASH).
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (see PlayerSdkTest); the player's surfaces are created as on the device.
@Config(shadows = VideoPlaybackScreenTest.ShadowVideoSurfaceView.class,
        instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.qos"})
public class QosEventUploadTest {
    private static final String[] PLAYED = {"amzn1.dv.gti.one", "amzn1.dv.gti.two"};
    private static final String REFUSED = "amzn1.dv.gti.none";

    @Test
    public void playbackEventsArePostedWhenTheUserLeavesTheApp() throws Exception {
        DashTestServer title = new DashTestServer(5);
        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        // The server's config sends a QoS batch whatever its age: else a short session's batch is
        // held until it has 30 events or is an hour old.
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            if (request.getPath().startsWith("/cdp/usage/ReportEvent")) {
                reports.add(form(request.getBody().readUtf8()));
            } else if (request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                return new MockResponse().setBody(REFUSED.equals(request.getRequestUrl().queryParameter("titleId"))
                        ? "{\"error\":{\"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"Not owned\"}}"
                        : DashContentSessionTest.playbackResources(title.manifestUrl(cdn)));
            }
            return null;
        }, "qos_maximumBatchAgeMillis", "0")) {
            // The CDN is also the screen's device proxy and video token service.
            cdn.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    MockResponse media = title.answer(request);
                    return media != null ? media : new MockResponse().setBody("{\"body\":\"token\"}");
                }
            });
            cdn.start();
            ApiClientFactory.setEndpointOverride(cdn.url("/").toString().replaceAll("/$", ""));
            AivUrlUtils.INSTANCE.setBaseUrlSetting(cdn.url("/").toString().replaceAll("/$", ""));
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED));
            ActivityController<FreeTimeReactActivity> launcher = Robolectric.buildActivity(FreeTimeReactActivity.class).setup();
            services.loadSdk();
            DashContentSessionTest.useJavaDashEngine();
            app().getPlaybackTokenManager().loginAuthWithAmazon();
            for (String titleId : new String[] {PLAYED[0], PLAYED[1], REFUSED}) {
                WritableNativeMap params = new WritableNativeMap();
                params.putString("asin", titleId);
                app().getNavigationController().navigate(launcher.get(), "RothkoVideoPlayer", params);
                launcher.pause();
                ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                        shadowOf(launcher.get()).getNextStartedActivity()).setup();
                launcher.stop();
                SeekBar timeline = screen.get().findViewById(R.id.timeline_view);
                awaitTrue(() -> titleId.equals(REFUSED) ? ShadowAlertDialog.getLatestAlertDialog() != null : timeline.getProgress() > 0);
                screen.pause();
                launcher.restart().resume();
                screen.stop().destroy();
            }
            assertEquals(List.of(), reports);

            launcher.pause().stop();
            awaitTrue(() -> postedAlone(reports).size() == 3 && reports.stream().anyMatch(report -> report.containsKey("events")));
            assertEquals(Set.of(PLAYED[0], PLAYED[1], REFUSED), postedAlone(reports));
            List<String> started = new ArrayList<>();
            for (Map<String, String> report : reports) {
                assertEquals(report.containsKey("events") ? null : "PlaybackError", report.get("eventType"));
                JSONArray events = new JSONArray(report.getOrDefault("events", "[]"));
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if ("PlaybackStart".equals(event.getString("eventType"))) {
                        started.add(event.getString("titleId"));
                    }
                }
            }
            assertEquals(List.of(PLAYED), started);
        }
    }

    /** The titles of the events posted by themselves. */
    private static Set<String> postedAlone(List<Map<String, String>> reports) {
        Set<String> titles = new TreeSet<>();
        reports.stream().filter(report -> report.containsKey("titleId")).forEach(report -> titles.add(report.get("titleId")));
        return titles;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Playback and the visibility listeners post to the main looper, which the test runs. */
    private static void awaitTrue(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.get());
    }
}
