package com.amazon.tahoe.react;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.tahoe.react.application.FreeTimeApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Reaches the app's React modules the way JS does: through the React host's package. */
final class StartTestSupport {
    static final String PARENT = "amzn1.account.AEPARENT0000000000000000";
    static final String CHILD = "amzn1.account.AECHILD00000000000000000";

    private StartTestSupport() {
    }

    static FreeTimeApplication app() {
        return (FreeTimeApplication) RuntimeEnvironment.getApplication();
    }

    static ReactContext reactContext() {
        ReactInstanceManager manager = app().getReactNativeHost().getReactInstanceManager();
        if (manager.getCurrentReactContext() == null) {
            manager.createReactContextInBackground();
        }
        return manager.getCurrentReactContext();
    }

    static <T extends NativeModule> T module(Class<T> moduleClass) {
        return reactContext().getNativeModule(moduleClass);
    }

    /** The names of the events native code sends to JS from now on. */
    static List<String> jsEvents() {
        List<String> events = new ArrayList<>();
        reactContext().addDeviceEventListener((name, data) -> events.add(name + "=" + data));
        return events;
    }

    static void register(String directedId, String password) {
        Bundle options = new Bundle();
        options.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
        options.putString("password", password);
        new MAPAccountManager(app()).registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null);
    }
}
