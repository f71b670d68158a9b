/*
 * Opens the native video player screen by feature name after a sign-in through the account module.
 * Three local services take part: the SDK's playback-resources service, which refuses the title, a
 * token service and a device proxy. The test checks the title text, then the token request, the
 * device-proxy resources request and the SDK's URL request carrying the token. It then checks the
 * error dialog and that closing the dialog finishes the screen. The endpoint overrides are
 * process-wide settings and are reset in a finally block; awaitDialog polls the main looper until
 * a dialog appears.
 */
package com.amazon.tahoe.react;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.tahoe.react.rothko.VideoPlayerActivity;
import com.amazon.tahoe.react.rothko.deviceproxy.AivUrlUtils;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.signInThroughModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native video player screen, opened by feature name, with the SDK's and the app's services on this machine. */
@RunWith(StartTestSupport.Runner.class)
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.tahoe.react.rothko"})
public class VideoPlayerScreenTest {

    @Test
    public void screenShowsTheTitleGetsTokenAndResourcesAndShowsThePlaybackError() throws Exception {
        // Collects the SDK-side requests so they can be checked after the error dialog has shown.
        BlockingQueue<RecordedRequest> sdkResources = new LinkedBlockingQueue<>();
        // The SDK's playback-resources service answers that the account doesn't own the title.
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
                    if (!request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                        return null;
                    }
                    sdkResources.add(request);
                    return new MockResponse().setBody("{\"error\":{\"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"Not owned\"}}");
                });
                MockWebServer tokenService = new MockWebServer();
                MockWebServer deviceProxy = new MockWebServer()) {
            // Each server gets one queued answer, matching the single request the test later takes
            // from each.
            tokenService.enqueue(new MockResponse().setBody("{\"body\":\"token-1\"}"));
            // Bookmark of 95 seconds plus a season title for the device proxy's resources answer.
            deviceProxy.enqueue(new MockResponse().setBody("{\"whisperSyncBookmark\":{\"timecodeSec\":95},"
                    + "\"catalogMetadata\":{\"family\":{\"tvAncestors\":[{\"catalog\":{\"title\":\"Season 1\"}}]}}}"));
            // The trailing slash is stripped so that paths joined onto the base come out as
            // /videoToken rather than //videoToken.
            ApiClientFactory.setEndpointOverride(tokenService.url("/").toString().replaceAll("/$", ""));
            AivUrlUtils.INSTANCE.setBaseUrlSetting(deviceProxy.url("/").toString().replaceAll("/$", ""));
            // Left null until start succeeds, so the finally block tears the screen down only if
            // it was opened.
            ActivityController<VideoPlayerActivity> screen = null;
            try {
                // The user signs in through the account module, then plays in the same session.
                assertEquals(true, signInThroughModule(PARENT, "PFM", "ATVPDKIKX0DER"));
                WritableNativeMap params = new WritableNativeMap();
                params.putString("asin", "B0TITLE");
                params.putString("videoTitle", "Episode 2");
                screen = ScreenTestSupport.start("RothkoVideoPlayer", params, VideoPlayerActivity.class);
                assertEquals("Episode 2", ((TextView) screen.get().findViewById(R.id.video_title)).getText().toString());

                // The dialog is awaited first, so all three requests have been made by the time
                // each one is taken with its one-second timeout.
                AlertDialog dialog = awaitDialog();
                RecordedRequest token = tokenService.takeRequest(1, TimeUnit.SECONDS);
                assertEquals("/videoToken", token.getPath());
                RecordedRequest resources = deviceProxy.takeRequest(1, TimeUnit.SECONDS);
                assertEquals("/cdp/catalog/GetPlaybackResources", resources.getRequestUrl().encodedPath());
                assertEquals("B0TITLE", resources.getRequestUrl().queryParameter("asin"));
                // The player asks the SDK's service for the title's URLs with the token.
                RecordedRequest urls = sdkResources.poll(1, TimeUnit.SECONDS);
                assertEquals("B0TITLE", urls.getRequestUrl().queryParameter("titleId"));
                // The form body carries token-1, the token service's answer, which shows the token
                // reaching the SDK's request.
                assertEquals("playbackToken=token-1", urls.getBody().readUtf8());
                assertEquals(app().getString(R.string.video_error_dialog_title), shadowOf(dialog).getTitle().toString());
                assertEquals(app().getString(R.string.video_error_dialog_message), shadowOf(dialog).getMessage().toString());
                // Closing the dialog closes the screen.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Runs the work posted by the click so that the screen's finish has taken effect
                // before it is checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(screen.get().isFinishing());
            } finally {
                // Reset even on failure so that later tests in the same process do not talk to
                // these servers.
                ApiClientFactory.setEndpointOverride(null);
                AivUrlUtils.INSTANCE.setBaseUrlSetting(null);
                if (screen != null) {
                    // Moves the screen through pause, stop and destroy so its playback is torn
                    // down before the servers close.
                    screen.pause().stop().destroy();
                }
            }
        }
    }

    /** The screen's playback runs off the main thread and posts its dialog to the main looper. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Forty-second wall-clock deadline for the screen's playback to fail and post its dialog.
        long end = System.currentTimeMillis() + 40000;
        // getLatestAlertDialog stays null until a dialog has been shown; each pass runs the
        // looper's posted work, which is where the dialog gets shown.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test if no dialog appeared before the deadline.
        assertNotNull(dialog);
        return dialog;
    }
}
