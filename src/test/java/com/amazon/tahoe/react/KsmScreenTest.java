/*
 * Opens the subscription-management and one-click screens as a signed-in user, finds each screen's
 * WebView, and plays the page's side of the exchange. It does this by invoking callback on the
 * object registered as "KsmJsInterface", passing a SUCCESS JSON result. jsEvents() is taken before
 * the screen opens, so every event sent to JS during the test is captured. Each test then checks
 * that its own event was sent and that the activity is finishing.
 */
package com.amazon.tahoe.react;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.List;

import static com.amazon.tahoe.react.ScreenTestSupport.jsEvents;
import static com.amazon.tahoe.react.ScreenTestSupport.open;
import static com.amazon.tahoe.react.ScreenTestSupport.signIn;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The KSM pages: the page's result reaches the app through the KsmJsInterface bridge. */
@RunWith(StartTestSupport.Runner.class)
public class KsmScreenTest {

    @Test
    public void manageSubscriptionSuccessRefreshesTheSubscriptionAndCloses() throws Exception {
        signIn();
        List<String> events = jsEvents();
        ManageSubscriptionWebViewActivity screen = open("ManageSubscription", null, ManageSubscriptionWebViewActivity.class);
        WebView page = findWebView(screen);
        // Only the prefix is checked, leaving the deviceInfo value open.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.amazon.com/ftu/device/beneficiary_update_responsive?deviceInfo="));

        callback(page, "{\"result\":\"SUCCESS\"}");

        // The app also sends its heartbeat ping while a feature is active: look for this event among the others.
        assertTrue(events.toString(), events.contains("refreshSubscriptionState"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oneClickSuccessTellsJsTheSetupIsComplete() throws Exception {
        signIn();
        List<String> events = jsEvents();
        OneClickWebViewActivity screen = open("OneClick", null, OneClickWebViewActivity.class);

        // The same SUCCESS payload as the manage test, but the expected reaction is a different JS
        // event.
        callback(findWebView(screen), "{\"result\":\"SUCCESS\"}");

        assertTrue(events.toString(), events.contains("oneClickSetupComplete"));
        assertTrue(screen.isFinishing());
    }

    /**
     * The WebView is taken as the first child of the activity's content view, so this relies on
     * the screens placing it there rather than finding it by id.
     */
    private static WebView findWebView(android.app.Activity screen) {
        return (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page bridge's callback as the page's script does. */
    private static void callback(WebView page, String data) throws Exception {
        // Robolectric's shadow keeps each object passed to addJavascriptInterface under its name;
        // the method is found by reflection, and setAccessible lets the call through even if the
        // bridge's class is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("KsmJsInterface");
        Method callback = bridge.getClass().getMethod("callback", String.class);
        callback.setAccessible(true);
        callback.invoke(bridge, data);
    }
}
