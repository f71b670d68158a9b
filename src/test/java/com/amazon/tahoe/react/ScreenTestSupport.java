package com.amazon.tahoe.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.tahoe.react.application.FreeTimeApplication;
import com.amazon.tahoe.react.utils.Pfm;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opens native screens the way the app does: NavigationController.navigate from a shown activity. */
final class ScreenTestSupport {
    static final String PARENT = "amzn1.account.PARENT";

    private ScreenTestSupport() {
    }

    static FreeTimeApplication app() {
        return (FreeTimeApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Signs the device in, so signed-in pages get their cookies and load, and stores the account's
     * marketplace (US) as the app's JS does after sign-in through updatePfm: pages are picked by it.
     */
    static void signIn() {
        Bundle options = new Bundle();
        options.putString("com.amazon.dcp.sso.property.account.acctId", PARENT);
        new MAPAccountManager(app()).registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null);
        Pfm.update(Pfm.US.getId());
    }

    /** Records the events native code sends to JS. */
    static List<String> jsEvents() {
        List<String> events = new ArrayList<>();
        app().getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .addDeviceEventListener((name, data) -> events.add(name));
        return events;
    }

    static <T extends Activity> T open(String feature, ReadableMap params, Class<T> screen) {
        return start(feature, params, screen).get();
    }

    /** Like open, giving the screen's lifecycle to the test. */
    static <T extends Activity> ActivityController<T> start(String feature, ReadableMap params, Class<T> screen) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        app().getNavigationController().navigate(host, feature, params);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
