/*
 * Plays live channels through the loaded video SDK with the Sye player turned on by a startup
 * config. VideoSdkTestSupport answers playback-resources requests with a handler built in each
 * test, whose answer holds one CDN entry for the requested channel. Each test builds the launcher
 * activity and gets a player that draws into a fresh overlay layout. It then loads and plays a
 * channel and reads the player's state and views once the main looper has run its queued work. The
 * awaitTrue helper alternates that looper work with short sleeps until a condition holds or ten
 * seconds pass.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.amazon.video.sdk.PlayerSdk;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.PlaybackState;
import com.amazon.video.sdk.player.Player;
import com.amazon.video.sdk.player.PlayerConfigData;
import com.amazon.video.sdk.player.PlayerEvent;
import com.amazon.video.sdk.player.VideoType;
import com.valvovik.sye.syeClient.closedCaptions.cc708.Cc708Captions;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (see PlayerSdkTest).
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.playback.sye"})
public class SyeLivePlaybackTest {

    /**
     * The server's startup config turns the Sye player on: a live channel loaded through the SDK's
     * player, from the launcher that resumed before the SDK loaded, gets its Sye URLs from the playback
     * resources and plays on the Sye player (its views fill the overlay), the first one too; a channel
     * whose CDN entry has no frontend URL is refused.
     */
    @Test
    public void liveChannelsPlayOnTheSyePlayer() throws Exception {
        // Receives the desiredResources parameter of every playback-resources request, so that
        // each load can be checked for asking for the Sye URLs; each pass of the loop takes one
        // entry out with poll.
        BlockingQueue<String> desiredResources = new LinkedBlockingQueue<>();
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            // Only playback-resources requests get an answer built here; every other path gets
            // null from this handler.
            if (!request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                return null;
            }
            String channel = request.getRequestUrl().queryParameter("titleId");
            desiredResources.add(request.getRequestUrl().queryParameter("desiredResources"));
            // The channel named no-frontend gets a CDN entry without a frontendUrl key; every
            // other channel gets a loopback frontend URL.
            String frontend = channel.equals("no-frontend") ? "" : "\"frontendUrl\":\"http://127.0.0.1:1\",";
            // The requested titleId is echoed into the answer, for example channel-2 gives titleId
            // channel-2 and channelId sye-channel-2.
            return new MockResponse().setBody("{\"returnedTitleRendition\":{\"titleId\":\"" + channel + "\",\"selectedEntitlement\":{}},"
                    + "\"syeUrlsV2\":{\"duration\":3600,\"listOfCdns\":[{" + frontend + "\"token\":\"t\",\"cdnName\":\"cdn\","
                    + "\"channelId\":\"sye-" + channel + "\",\"urlSetId\":\"set\"}]}}");
        }, "SyeConfig_SyePlayerEnabled_3", "ON")) {
            // The activity is set up before loadSdk runs, so the launcher has already resumed when
            // the SDK loads.
            Activity activity = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
            PlayerSdk sdk = services.loadSdk();
            // Both channels play in turn on the same SDK, each with its own overlay and player, so
            // the second pass shows that a later load plays after the first player was unloaded.
            for (String channel : new String[] {"channel-1", "channel-2"}) {
                RelativeLayout overlay = new RelativeLayout(activity);
                Player player = sdk.getPlayerFeature(new PlayerConfigData(activity, overlay, null));
                // The list is copy-on-write because the state listener may add to it from another
                // thread while the test thread reads it.
                List<PlaybackState> states = new CopyOnWriteArrayList<>();
                player.on(PlayerEvent.PlaybackStateChange.class, event -> states.add(event.getPlaybackState()));

                player.load(new ContentConfigData("token", channel, null, VideoType.Live));
                // If no request arrives within one second, poll returns null and the contains call
                // throws, which fails the test.
                assertTrue(desiredResources.poll(1, TimeUnit.SECONDS).contains("SyeUrlsV2"));
                player.play();
                awaitTrue(() -> player.getPlaybackState() == PlaybackState.Playing);
                // Running the main looper's queued work lets the views the player posts reach the
                // overlay before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                // The caption view has to be the overlay's last child, so it must be added after
                // any other views the player puts there.
                assertEquals("SyeClosedCaptionView", overlay.getChildAt(overlay.getChildCount() - 1).getClass().getSimpleName());
                player.pause();
                awaitTrue(() -> player.getPlaybackState() == PlaybackState.Paused);
                player.unload();
                // The exact list allows no repeated or extra states, and the Idle entry must be
                // recorded by the time unload returns, since nothing waits before the check.
                assertEquals(List.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Idle), states);
            }

            // A third player, after both channels were unloaded; the refusal comes as an exception
            // thrown from load itself.
            Player player = sdk.getPlayerFeature(new PlayerConfigData(activity, new RelativeLayout(activity), null));
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> player.load(new ContentConfigData("token", "no-frontend", null, VideoType.Live)));
            assertEquals("frontendUrl must be present", refused.getMessage());
        }
    }

    /**
     * A CEA-708 caption window of two rows, as the Sye player hands it to the caption view that the
     * playing channel put into the overlay, is drawn as two rows, the first above the second.
     */
    @Test
    public void captionWindowRowsAreDrawnOneUnderTheOther() throws Exception {
        // Every playback-resources request gets the same channel-1 answer with a frontend URL,
        // whatever titleId it asks for.
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")
                ? new MockResponse().setBody("{\"returnedTitleRendition\":{\"titleId\":\"channel-1\",\"selectedEntitlement\":{}},"
                        + "\"syeUrlsV2\":{\"duration\":3600,\"listOfCdns\":[{\"frontendUrl\":\"http://127.0.0.1:1\",\"token\":\"t\","
                        + "\"cdnName\":\"cdn\",\"channelId\":\"sye-channel-1\",\"urlSetId\":\"set\"}]}}")
                : null, "SyeConfig_SyePlayerEnabled_3", "ON")) {
            Activity activity = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
            RelativeLayout overlay = new RelativeLayout(activity);
            Player player = services.loadSdk().getPlayerFeature(new PlayerConfigData(activity, overlay, null));
            player.load(new ContentConfigData("token", "channel-1", null, VideoType.Live));
            player.play();
            awaitTrue(() -> player.getPlaybackState() == PlaybackState.Playing);
            shadowOf(Looper.getMainLooper()).idle();
            // The cast relies on the caption view being the overlay's last child, as the first
            // test checks.
            SyeClosedCaptionView captionView = (SyeClosedCaptionView) overlay.getChildAt(overlay.getChildCount() - 1);
            // Laying the view out at 1280 by 720 gives it the same size as the bitmap the canvas
            // draws into.
            captionView.layout(0, 0, 1280, 720);

            captionView.render(new Cc708Captions("{\"windows\":[{\"width\":0,\"height\":0,\"rows\":[\"first row\",\"second row\"]}]}"));
            Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
            captionView.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            // The shadow canvas records text in draw order: the second row is drawn first, so
            // event 0 is the second row and event 1 is the first row, whose y is smaller, placing
            // it higher.
            assertEquals(2, drawn.getTextHistoryCount());
            assertEquals("second row", drawn.getDrawnTextEvent(0).text);
            assertEquals("first row", drawn.getDrawnTextEvent(1).text);
            assertTrue(drawn.getDrawnTextEvent(1).y < drawn.getDrawnTextEvent(0).y);
            player.unload();
        }
    }

    /** The Sye player's callbacks and views go through the main looper. */
    private static void awaitTrue(Supplier<Boolean> condition) throws InterruptedException {
        // The deadline is on the wall clock; the condition is read again after the loop, so the
        // final assertion fails only if it still does not hold.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping between runs of the looper gives the player's own threads time to move on.
            Thread.sleep(20);
        }
        assertTrue(condition.get());
    }
}
