package com.amazon.avod.playback;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.amazon.avod.content.DashContentSessionTest;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoPlaybackScreenTest;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.video.sdk.PlayerSdk;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.ContentState;
import com.amazon.video.sdk.player.PlaybackState;
import com.amazon.video.sdk.player.Player;
import com.amazon.video.sdk.player.PlayerConfigData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Playback's QoS events leave the device from the app's start: on Wi-Fi, with two titles played
 * through the video SDK and one refused by the playback-resources service (not owned), sending the
 * app to the background flushes the event manager, which posts each PlaybackError by itself and the
 * played titles' events in a QoS batch to the SDK's service host on this machine. Each title raises
 * a PlaybackError before its resources are asked for (this emulator has no bitrate adaptation for
 * DASH), so the test waits only for the refused request.
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (see PlayerSdkTest); the player's surfaces are created as on the device.
@Config(shadows = VideoPlaybackScreenTest.ShadowVideoSurfaceView.class,
        instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.qos"})
public class QosEventUploadTest {
    private static final String[] PLAYED = {"amzn1.dv.gti.one", "amzn1.dv.gti.two"};
    private static final String REFUSED = "amzn1.dv.gti.none";

    @Test
    public void playbackEventsArePostedWhenTheAppGoesToTheBackground() throws Exception {
        DashTestServer title = new DashTestServer(5);
        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        AtomicBoolean refusedAsked = new AtomicBoolean();
        // The server's config sends a QoS batch whatever its age: else a short session's batch is
        // held until it has 30 events or is an hour old.
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            if (request.getPath().startsWith("/cdp/usage/ReportEvent")) {
                reports.add(form(request.getBody().readUtf8()));
            } else if (request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                if (!REFUSED.equals(request.getRequestUrl().queryParameter("titleId"))) {
                    return new MockResponse().setBody(DashContentSessionTest.playbackResources(title.manifestUrl(cdn)));
                }
                refusedAsked.set(true);
                return new MockResponse().setBody("{\"error\":{\"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"Not owned\"}}");
            }
            return null;
        }, "qos_maximumBatchAgeMillis", "0")) {
            cdn.setDispatcher(title);
            cdn.start();
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED));
            PlayerSdk sdk = services.loadSdk();
            DashContentSessionTest.useJavaDashEngine();
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            for (String titleId : PLAYED) {
                Player player = newPlayer(sdk, activity.get());
                player.start(new ContentConfigData("token", titleId, 0L));
                awaitTrue(() -> player.getContentState() == ContentState.Ready);
                player.play();
                awaitTrue(() -> player.getPlaybackState() == PlaybackState.Playing);
                player.unload();
            }
            newPlayer(sdk, activity.get()).start(new ContentConfigData("token", REFUSED, 0L));
            awaitTrue(refusedAsked::get);
            assertEquals(List.of(), reports);

            activity.pause().stop();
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

    /** A player whose overlay is the activity's content, so the player's surface is attached. */
    private static Player newPlayer(PlayerSdk sdk, Activity activity) {
        RelativeLayout overlay = new RelativeLayout(activity);
        activity.setContentView(overlay);
        return sdk.getPlayerFeature(new PlayerConfigData(activity, overlay, null));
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
