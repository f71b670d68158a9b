package com.amazon.tahoe.react;

import android.os.Bundle;

import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.tahoe.react.application.FreeTimeApplication;
import com.amazon.tahoe.react.modules.AmazonAccountManagerBridge;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

/** Reaches the app's React modules the way JS does: through the React host's package. */
public final class StartTestSupport {
    static final String PARENT = "amzn1.account.AEPARENT0000000000000000";
    static final String CHILD = "amzn1.account.AECHILD00000000000000000";

    private StartTestSupport() {
    }

    /**
     * Robolectric's runner, with the bundle store's base URL pointed at a MockWebServer on this
     * machine (it answers 404: no update) before the app starts, so the update check the app makes
     * calls no outside host.
     */
    public static final class Runner extends RobolectricTestRunner {
        private final MockWebServer mBundleStore = new MockWebServer();

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            QueueDispatcher dispatcher = new QueueDispatcher();
            dispatcher.setFailFast(true);
            mBundleStore.setDispatcher(dispatcher);
        }

        @Override
        public void run(RunNotifier notifier) {
            try {
                mBundleStore.start();
                super.run(notifier);
                mBundleStore.shutdown();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
                throws Throwable {
            sandbox.bootstrappedClass(GenericController.class).getMethod("setBaseUrl", String.class)
                    .invoke(null, mBundleStore.url("/").toString());
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    public static FreeTimeApplication app() {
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

    /**
     * Signs in as JS does, through the account module; on the sign-in page the user signs in as the given account.
     *
     * @param attributes the account's customer attributes, as key, value pairs
     */
    static Object signInThroughModule(String directedId, String... attributes) {
        MAPAccountManager.setUiSignIn(directedId, attributes);
        PromiseImpl signedIn = new PromiseImpl();
        module(AmazonAccountManagerBridge.class).signIn(signedIn);
        return signedIn.getValue();
    }

    /** @param attributes the account's customer attributes, as key, value pairs */
    public static void register(String directedId, String password, String... attributes) {
        Bundle options = new Bundle();
        options.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
        options.putString("password", password);
        for (int i = 0; i < attributes.length; i += 2) {
            options.putString(attributes[i], attributes[i + 1]);
        }
        new MAPAccountManager(app()).registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null);
    }
}
