package com.amazon.amazonbundlestoreandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A plain Application with the bundle store initialised on it, the bundle store's base URL pointed
 * at a MockWebServer on this machine, and the bundle store's module as JS would call it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class BundleStoreTestBase {

    protected final MockWebServer server = new MockWebServer();
    protected Application app;
    protected AmazonBundleStoreModule module;

    @Before
    public void setUpBundleStore() throws Exception {
        // The platform's security provider reads the version-1 key store the code carries.
        System.setProperty("org.bouncycastle.bks.enable_v1", "true");
        server.start();
        GenericController.setBaseUrl(server.url("/").toString());
        // The bundle store keeps process-wide singletons; each test has its own application.
        clearStatic(AmazonBundleStoreUpdateManager.class, "ourInstance");
        clearStatic(AmazonBundleStore.class, "mReactInstanceManager");
        app = RuntimeEnvironment.getApplication();
        AmazonBundleStore.init(app, "segment-a", "feature-1", false, "2.5.0", "index.android.bundle");
        module = new AmazonBundleStoreModule(new ReactApplicationContext(app));
    }

    @After
    public void tearDownServer() throws Exception {
        server.shutdown();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected File jsCodeDir() {
        return new File(app.getFilesDir(), "JSCode");
    }

    protected void enqueueJson(String json) {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    /** Runs the main looper (where responses are handed over) until the promise is settled. */
    protected static PromiseImpl awaitSettled(PromiseImpl promise) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!promise.isSettled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!promise.isSettled()) {
            throw new AssertionError("promise not settled");
        }
        return promise;
    }
}
