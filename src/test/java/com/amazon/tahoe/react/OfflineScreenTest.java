/*
 * Exercises the game screen in offline mode and its return from OfflineRetry. In offline mode a
 * downloaded game is loaded from a loopback web server at WebGameActivity.OFFLINE_URL instead of
 * from its own address. The tests switch offline mode on through the shared preferences and open
 * the screen through NavigationController by way of ScreenTestSupport.start. They read pages back
 * with fetch, which retries while the server starts. Each test walks the activity down its
 * lifecycle in a finally block, so the screen is torn down even when an assertion fails.
 */
package com.amazon.tahoe.react;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.tahoe.react.modules.DownloadBridge;
import com.amazon.tahoe.react.utils.CodeBranchSharedPrefs;
import com.amazon.tahoe.react.webview.WebGameActivity;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.amazon.tahoe.react.ScreenTestSupport.app;
import static com.amazon.tahoe.react.ScreenTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** The game screen without the network: served from downloaded files, and back from OfflineRetry. */
@RunWith(StartTestSupport.Runner.class)
public class OfflineScreenTest {

    @Test
    public void offlineModeServesTheDownloadedGameThroughTheLocalWebServer() throws Exception {
        // Offline mode is switched on before the screen opens, and every later step of this test
        // relies on it.
        new CodeBranchSharedPrefs(app().getTestabilityHandler(), app()).setStatus(true, CodeBranchSharedPrefs.OFFLINE_MODE);
        try (MockWebServer cdn = new MockWebServer()) {
            // The archive is built in memory with one entry, puzzle/index.html, holding a tiny
            // page that the last assertion expects back as its text.
            Buffer zip = new Buffer();
            // Closing the ZipOutputStream at the end of this try writes the archive's central
            // directory; without it the buffer would not hold a complete zip.
            try (ZipOutputStream out = new ZipOutputStream(zip.outputStream())) {
                out.putNextEntry(new ZipEntry("puzzle/index.html"));
                out.write("<html>puzzle</html>".getBytes(StandardCharsets.UTF_8));
            }
            // The mock server answers its one request with the archive. It is closed when this
            // block ends, right after the download call, so no later step can reach it.
            cdn.enqueue(new MockResponse().setBody(zip));
            cdn.start();
            // JS downloads the game's archive through the download module; it is unpacked into the app's folder "puzzle".
            StartTestSupport.module(DownloadBridge.class).download(cdn.url("/puzzle.zip").toString(), new PromiseImpl());
        }
        WritableNativeMap params = new WritableNativeMap();
        // The url parameter is the folder name "puzzle", matching the archive's top-level folder,
        // not a web address.
        params.putString("url", "puzzle");
        ActivityController<WebGameActivity> game = start("WebGame", params, WebGameActivity.class);
        try {
            // The screen loads the loopback address rather than the url parameter, and the server
            // there answers with the unpacked index.html.
            assertEquals(WebGameActivity.OFFLINE_URL, WebPagesScreenTest.lastLoaded(game.get().getWindow().getDecorView()));
            assertEquals("<html>puzzle</html>", fetch(WebGameActivity.OFFLINE_URL));
        } finally {
            // Pause, stop and destroy, in that order, walk the activity back down its lifecycle.
            game.pause().stop().destroy();
        }
    }

    @Test
    public void theLocalWebServerServesAgainWhenTheGameComesBack() throws Exception {
        new CodeBranchSharedPrefs(app().getTestabilityHandler(), app()).setStatus(true, CodeBranchSharedPrefs.OFFLINE_MODE);
        WritableNativeMap params = new WritableNativeMap();
        params.putString("url", "puzzle");
        ActivityController<WebGameActivity> game = start("WebGame", params, WebGameActivity.class);
        try {
            // The first fetch waits for the server to come up before the screen is paused and
            // resumed. The second fetch shows that a server still answers afterwards.
            fetch(WebGameActivity.OFFLINE_URL);
            game.pause().resume();
            // Nothing is downloaded, so the running server answers "Not Found".
            assertEquals("Not Found", fetch(WebGameActivity.OFFLINE_URL));
        } finally {
            game.pause().stop().destroy();
        }
    }

    @Test
    public void offlineChildGoesToOfflineRetryAndTheGameLoadsAgainOnReturn() {
        StartTestSupport.register(StartTestSupport.PARENT, null);
        StartTestSupport.register(StartTestSupport.CHILD, null);
        app().getAccountManager().setCurrentAccount(StartTestSupport.CHILD);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back later to turn the device online
        // again.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WritableNativeMap params = new WritableNativeMap();
        params.putString("url", "https://games.amazon.com/puzzle/index.html");
        ActivityController<WebGameActivity> game = start("WebGame", params, WebGameActivity.class);
        // The first instance is kept so the test can check later that the game was not simply
        // reused.
        WebGameActivity first = game.get();

        // Offline, the game's network check sends the child to the React feature OfflineRetry.
        Intent retry = shadowOf(app()).getNextStartedActivity();
        assertEquals("OfflineRetry", retry.getStringExtra("featureName"));
        // The game is paused and stopped but not destroyed, as happens when another activity
        // covers it.
        game.pause().stop();
        // The retry screen is built from the very intent the game started, so it receives the
        // OfflineRetry feature name.
        ActivityController<FreeTimeReactActivity> retryScreen = Robolectric.buildActivity(FreeTimeReactActivity.class, retry).setup();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, JS closes the retry screen; the game, shown again, starts over and loads its page.
        retryScreen.pause().stop().destroy();
        // Restart, start and resume bring the stopped game back to the front; idling the main
        // looper lets posted work run before the checks.
        game.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The controller holds a different activity afterwards, so the game was recreated on
        // return and loaded its page from the start.
        assertNotSame(first, game.get());
        assertEquals("https://games.amazon.com/puzzle/index.html",
                WebPagesScreenTest.lastLoaded(game.get().getWindow().getDecorView()));
    }

    /** Reads a page from the loopback server, waiting for it to start. */
    private static String fetch(String url) throws Exception {
        // Makes up to 50 attempts 100 ms apart, giving the server about five seconds to start. Any
        // response, including an error status, returns its body; only an IOException such as a
        // refused connection is retried.
        OkHttpClient client = new OkHttpClient();
        IOException last = null;
        for (int i = 0; i < 50; i++) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.body().string();
            } catch (IOException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        // After 50 failures the last IOException is thrown, so the caller sees why the connection
        // never came up.
        throw last;
    }
}
