/*
 * Opens each web page screen through ScreenTestSupport.open, by its feature name and a React
 * params map, and then checks what the screen did: its title text, its requested orientation, its
 * navigation rules, and the URL its WebView last loaded as recorded by Robolectric's WebView
 * shadow. lastLoaded finds that WebView by searching the view tree, and request builds a minimal
 * WebResourceRequest so that a screen's WebViewClient can be called directly. Screens with account
 * pages are opened only after signIn. The video player test reaches the page's JS bridge by
 * reflection and drives its failure path.
 */
package com.amazon.tahoe.react;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.amazon.tahoe.react.aiv.AivWebViewActivity;
import com.amazon.tahoe.react.manageprofiles.ManageProfileWebViewActivity;
import com.amazon.tahoe.react.parentdashboard.ParentDashboardWebViewActivity;
import com.amazon.tahoe.react.webview.SimpleWebViewActivity;
import com.amazon.tahoe.react.webview.WebGameActivity;
import com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static com.amazon.tahoe.react.ScreenTestSupport.app;
import static com.amazon.tahoe.react.ScreenTestSupport.open;
import static com.amazon.tahoe.react.ScreenTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page screens open by feature name and load their page. */
@RunWith(StartTestSupport.Runner.class)
public class WebPagesScreenTest {

    @Test
    public void simpleWebViewShowsTheNamedLegalPageWithItsTitle() {
        // The screen takes the page to show from pageName and the header text from title, both
        // read from this map.
        WritableNativeMap params = new WritableNativeMap();
        params.putString("pageName", "privacyNotice");
        params.putString("title", "Privacy");
        SimpleWebViewActivity screen = open("SimpleWebView", params, SimpleWebViewActivity.class);

        assertEquals("Privacy", ((TextView) screen.findViewById(R.id.webview_title)).getText().toString());
        // The screen resolves the page name to a fixed help page URL, and that URL must be the one
        // the WebView actually loaded.
        assertEquals("https://www.amazon.com/gp/help/customer/display.html?nodeId=201909010",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webGameLoadsTheGameUrlInLandscape() {
        WritableNativeMap params = new WritableNativeMap();
        params.putString("url", "https://games.amazon.com/puzzle/index.html");
        params.putString("orientation", "Landscape");
        WebGameActivity screen = open("WebGame", params, WebGameActivity.class);

        // The value "Landscape" maps to sensor landscape, so the game may turn to either landscape
        // side but never to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
        // A URL on another host, checked against one on the game's host, is refused, so the game
        // cannot navigate off its own site.
        assertTrue(screen.shouldPreventPageLoad("https://elsewhere.example/", "https://games.amazon.com/a"));
    }

    @Test
    public void readerParentDashboardProfilesAndVideoLoadSignedInPages() {
        // The reader, dashboard, profile and video pages all need an account, so the sign-in must
        // come before any of them is opened.
        signIn();
        WritableNativeMap reader = new WritableNativeMap();
        reader.putString("asin", "B00BOOK");
        YJReaderWebViewActivity readerScreen = open("YJReader", reader, YJReaderWebViewActivity.class);
        // The reader's WebView sits inside its layout rather than at the content root, so the
        // search for the loaded URL starts from that layout.
        assertEquals("https://read.amazon.com/litb/B00BOOK", lastLoaded(readerScreen.findViewById(R.id.reader_activity_layout)));
        // The reader follows its first-time-use pages and stops any other navigation.
        WebView readerView = (WebView) ((ViewGroup) readerScreen.findViewById(R.id.reader_activity_layout)).getChildAt(0);
        // The client the activity installed is taken from the shadow and called directly, so the
        // navigation rule is tested without loading any page.
        WebViewClient readerClient = shadowOf(readerView).getWebViewClient();
        // A false result lets the WebView load the URL, so first-time-use pages are followed.
        assertFalse(readerClient.shouldOverrideUrlLoading(readerView, request("https://read.amazon.com/kp/ftu/start")));
        // A true result means the client has taken the load over, which here stops navigation to
        // any other host.
        assertTrue(readerClient.shouldOverrideUrlLoading(readerView, request("https://elsewhere.example/")));

        ParentDashboardWebViewActivity dashboard = open("ParentDashboard", null, ParentDashboardWebViewActivity.class);
        // Only the prefix up to clientId is checked, so any query parameters the dashboard adds
        // after it are not pinned.
        assertTrue(lastLoaded(dashboard.getWindow().getDecorView()).startsWith("https://parents.amazon.com?clientId=ios_general_v1"));

        ManageProfileWebViewActivity profiles = open("ManageProfile", null, ManageProfileWebViewActivity.class);
        // The search starts at the decor view because this test does not fix where the profile
        // screen places its WebView.
        assertEquals("https://amazon.com/manage-your-profiles", lastLoaded(profiles.getWindow().getDecorView()));

        WritableNativeMap video = new WritableNativeMap();
        video.putString("asin", "B00VIDEO");
        AivWebViewActivity player = open("VideoPlayer", video, AivWebViewActivity.class);
        // The video player wraps the title's asin in the container page URL.
        assertEquals("https://www.amazon.com/gp/mobile/a4k/aiv_container?asin=B00VIDEO",
                lastLoaded(player.getWindow().getDecorView()));
    }

    /**
     * The first failed play is retried and leaves the screen open, while a second failure finishes
     * the activity.
     */
    @Test
    public void aivPlayerRetriesAFailedPlayOnceThenClosesTheScreen() throws Exception {
        signIn();
        WritableNativeMap video = new WritableNativeMap();
        video.putString("asin", "B00VIDEO");
        AivWebViewActivity player = open("VideoPlayer", video, AivWebViewActivity.class);
        // The player page reports each failed play through its JS bridge.
        Object page = shadowOf(app().getAivWebView().getWebView()).getJavascriptInterface("AivJsInterface");
        // Reflection with setAccessible lets the test call the bridge method whatever its
        // visibility.
        Method playError = page.getClass().getDeclaredMethod("playError");
        playError.setAccessible(true);

        // After the first error, idling the main looper runs any work it posted, such as the
        // retry, yet the screen must still not be finishing.
        playError.invoke(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isFinishing());
        // The second error has to close the screen.
        playError.invoke(page);
        assertTrue(player.isFinishing());
    }

    /** A web view's request for the url. */
    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the same parsed Uri, which is what getUrl answers when
        // the client asks for the request's address.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** The url last loaded by the first web view under the given view. */
    static String lastLoaded(android.view.View root) {
        // Robolectric's shadow records the URL of the last load, or null if the view has loaded
        // nothing.
        if (root instanceof android.webkit.WebView) {
            return shadowOf((android.webkit.WebView) root).getLastLoadedUrl();
        }
        // The search is depth first over children in order, and returns the first non-null URL. A
        // WebView that has loaded nothing gives null, so the search moves on to its siblings.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                String url = lastLoaded(group.getChildAt(i));
                if (url != null) {
                    return url;
                }
            }
        }
        // No WebView under this root has loaded a URL.
        return null;
    }
}
