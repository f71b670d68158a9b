/*
 * Checks how NavigationBridge.navigate turns a feature name into screens. From a plain
 * FreeTimeReactActivity host, native and React features each start an activity carrying
 * featureName and featureParams. A protected feature opened under a child account shows a password
 * dialog instead of starting anything. The InterstitialSettings style starts
 * FreeTimeReactInterstitialSettingsActivity. Inside it, navigation changes the shown feature in
 * place, back pops the stack, a protected feature waits for the parent password before the account
 * switches, and a native screen still opens as a new activity.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amazon.tahoe.react.modules.NavigationBridge;
import com.amazon.tahoe.react.parentdashboard.ParentDashboardWebViewActivity;
import com.amazon.tahoe.react.rothko.VideoPlayerActivity;
import com.amazon.tahoe.react.webview.WebGameActivity;
import com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.amazon.tahoe.react.StartTestSupport.CHILD;
import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JS opens features by name through the React host's "Navigation" module. */
@RunWith(StartTestSupport.Runner.class)
public class NavigationModuleTest {

    @Test
    public void jsOpensNativeScreensReactFeaturesAndAskedProtectedFeaturesByName() {
        // The module starts activities from this host, so started intents are read from its
        // shadow.
        Activity host = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
        NavigationBridge navigation = module(NavigationBridge.class);
        // Each row gives the feature name, the param key it is given, and the activity class
        // expected to start; Library, a React feature, opens another FreeTimeReactActivity.
        String[][] screens = {{"WebGame", "url", WebGameActivity.class.getName()},
                {"YJReader", "asin", YJReaderWebViewActivity.class.getName()},
                {"RothkoVideoPlayer", "asin", VideoPlayerActivity.class.getName()},
                {"Library", "title", FreeTimeReactActivity.class.getName()}};
        for (String[] screen : screens) {
            // Each value, such as "value-WebGame", must come back under the same key in the
            // featureParams bundle.
            navigation.navigate(screen[0], params(screen[1], "value-" + screen[0]));
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(screen[2], started.getComponent().getClassName());
            assertEquals(screen[0], started.getStringExtra("featureName"));
            assertEquals("value-" + screen[0], started.getBundleExtra("featureParams").getString(screen[1]));
        }

        // A parent with a password and a child without one; with the child current, Settings
        // counts as protected.
        register(PARENT, "parent-password");
        register(CHILD, null);
        app().getAccountManager().setCurrentAccount(CHILD);
        navigation.navigate("Settings", null);
        // The dialog is shown from work posted to the main looper, which idle() runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started; the password dialog titled with R.string.protected_settings appears
        // instead.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.protected_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void insideTheSettingsStackJsPushesAndPopsBackWithAHeartBeat() {
        FreeTimeReactInterstitialSettingsActivity settings = openSettingsStack("ChildSettings");
        // Events are collected from here on, after the stack has opened, so the last one reflects
        // the navigation below.
        List<String> events = StartTestSupport.jsEvents();
        NavigationBridge navigation = module(NavigationBridge.class);

        // EditChild is pushed within the same activity rather than starting a new one.
        navigation.navigate("EditChild", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EditChild", settings.getFeatureName());
        // Navigating to a feature already in the stack returns to it, sending a heartbeat for the
        // feature now shown.
        navigation.navigate("ChildSettings", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ChildSettings", settings.getFeatureName());
        assertEquals("activeFeatureHeartBeat={feature=ChildSettings}", events.get(events.size() - 1));
        // A single back press finishes the activity, which shows EditChild was popped rather than
        // ChildSettings being pushed again.
        settings.onBackPressed();
        assertTrue("EditChild was popped, ChildSettings is alone in the stack", settings.isFinishing());
    }

    @Test
    public void insideTheSettingsStackAProtectedFeatureWaitsForThePasswordAndANativeScreenOpens() {
        register(PARENT, "parent-password");
        register(CHILD, null);
        // Stores the child as the last active child in the account preferences before the stack
        // opens.
        app().getSharedPreferences("ACCOUNT_PREFERENCES", 0).edit().putString("LAST_ACTIVE_CHILD_ID_KEY", CHILD).commit();
        app().getAccountManager().setCurrentAccount(CHILD);
        FreeTimeReactInterstitialSettingsActivity settings = openSettingsStack("TimeLimits");
        NavigationBridge navigation = module(NavigationBridge.class);

        navigation.navigate("Settings", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the password is given, the shown feature and the current account stay unchanged.
        assertEquals("TimeLimits", settings.getFeatureName());
        assertEquals(CHILD, app().getAccountManager().getAccount());
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(password).getView()).getChildAt(0)).setText("parent-password");
        // The password typed into the dialog's EditText is submitted by the positive button; the
        // idle below runs the resulting switch.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", settings.getFeatureName());
        // The correct password switches the account to the parent and shows Settings in place.
        assertEquals(PARENT, app().getAccountManager().getAccount());

        // A native screen starts as a new activity from the settings screen, leaving its stack on
        // Settings.
        navigation.navigate("ParentDashboard", null);
        assertEquals(ParentDashboardWebViewActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Settings", settings.getFeatureName());
    }

    /** From the launcher, JS opens the feature as interstitial settings: the settings stack's screen starts with it. */
    private static FreeTimeReactInterstitialSettingsActivity openSettingsStack(String feature) {
        // Robolectric does not launch started activities itself, so the settings activity is built
        // from the intent the host recorded.
        Activity host = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
        module(NavigationBridge.class).navigate(feature, params("presentationStyle", "InterstitialSettings"));
        return Robolectric.buildActivity(FreeTimeReactInterstitialSettingsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds a one-entry params map, the form navigate takes feature parameters in.
     */
    private static WritableNativeMap params(String key, String value) {
        WritableNativeMap params = new WritableNativeMap();
        params.putString(key, value);
        return params;
    }
}
