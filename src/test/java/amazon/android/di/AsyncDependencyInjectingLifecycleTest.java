/*
 * Checks that AsyncDependencyInjectingApplication runs injectInBackground off the main thread and
 * holds back the after-inject callbacks until it returns. The test application's injection blocks
 * on INJECTION_GATE; while it waits, an activity is set up and a service is started, and no event
 * may be recorded. Once the gate opens, the after-inject calls of the application, the activity
 * and the service all run, the activity's in platform order, and the service handles its intent
 * off the main thread. Destroying the activity then leaves LifecycleGlobalTracking counting one
 * created and none live.
 */
package amazon.android.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.android.di.feature.LifecycleGlobalTracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.avod.locale.stringbundles.LayoutInflaterFactoryHelper;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.google.common.base.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@RunWith(RobolectricTestRunner.class)
@Config(application = AsyncDependencyInjectingLifecycleTest.TestApplication.class)
public class AsyncDependencyInjectingLifecycleTest {

    /** Held by the test so that the application's injection stays unfinished until released. */
    static final CountDownLatch INJECTION_GATE = new CountDownLatch(1);
    /**
     * Events are added from the main thread and from the thread that handles the service's intent,
     * hence a thread-safe list; it is static so that the application and components Robolectric
     * creates can reach it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static class TestApplication extends AsyncDependencyInjectingApplication {
        /**
         * volatile because it is written on the injection thread and polled from the test thread.
         */
        volatile Thread mInjectionThread;

        @Override
        protected void onBeforeInject() {
            ConfigurationCache.getInstance().initialize(this);
        }

        @Override
        public void injectInBackground() {
            // Recorded before blocking, so the test can see that injection has started and on
            // which thread.
            mInjectionThread = Thread.currentThread();
            try {
                INJECTION_GATE.await();
            } catch (InterruptedException e) {
                // Wraps the interruption in an unchecked exception, since this override declares
                // no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onCreateAfterInject() {
            EVENTS.add("application:onCreateAfterInject");
        }

        @Override
        public String topLevelClient() {
            return "test";
        }
    }

    public static class TestActivity extends AsyncDependencyInjectingActivity {
        @Override
        public void onCreateAfterInject(final Bundle savedInstanceState) {
            super.onCreateAfterInject(savedInstanceState);
            EVENTS.add("activity:onCreate");
        }

        @Override
        public void onStartAfterInject() {
            super.onStartAfterInject();
            EVENTS.add("activity:onStart");
        }

        @Override
        public void onResumeAfterInject() {
            super.onResumeAfterInject();
            EVENTS.add("activity:onResume");
        }
    }

    public static class TestService extends AsyncDependencyInjectingIntentService {
        public TestService() {
            super("TestService");
        }

        @Override
        protected void onHandleNonnullIntentAfterInject(@Nonnull final Intent intent) {
            // Appends :main only when running on the main thread, so the expected service:sync
            // shows the intent was handled on another thread.
            EVENTS.add("service:" + intent.getAction() + (Looper.myLooper() == Looper.getMainLooper() ? ":main" : ""));
        }
    }

    /** The inflater factory the app hands to LayoutInflaterFactoryHelper before activities start. */
    private static class InflaterFactory implements LayoutInflater.Factory2, LayoutInflaterFactoryHelper.InitializableInflaterFactory {
        @Override
        public void initialize(final Activity activity) {
        }

        @Override
        public View onCreateView(final View parent, final String name, final Context context, final AttributeSet attrs) {
            return null;
        }

        @Override
        public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
            return null;
        }
    }

    @Test
    public void lifecycleCallsWaitForInjectionOnItsOwnThread() throws Exception {
        LayoutInflaterFactoryHelper.getInstance().initialize(new Supplier<LayoutInflater.Factory2>() {
            @Override
            public LayoutInflater.Factory2 get() {
                return new InflaterFactory();
            }
        });
        final TestApplication application = (TestApplication) RuntimeEnvironment.getApplication();

        // setup() drives the activity from create through resume; with injection held, none of its
        // after-inject overrides may run yet.
        final ActivityController<TestActivity> activity = Robolectric.buildActivity(TestActivity.class).setup();
        // The service is started while injection is still held, so handling its intent has to wait
        // as well.
        Robolectric.buildService(TestService.class).create().withIntent(new Intent("sync")).startCommand(0, 1);
        // Polls until injectInBackground has begun, idling the main looper meanwhile so work
        // posted there can run.
        idleMainLooperWhile(() -> application.mInjectionThread == null);
        assertNotEquals(Looper.getMainLooper().getThread(), application.mInjectionThread);
        assertTrue("nothing runs after inject before injection finishes: " + EVENTS, EVENTS.isEmpty());

        // Releasing the gate lets injectInBackground return, after which the held-back calls may
        // run.
        INJECTION_GATE.countDown();
        // Five events are expected: the application's, the service's and the activity's three; if
        // they never come, the 10 second deadline ends the wait and the asserts below fail instead
        // of the test hanging.
        idleMainLooperWhile(() -> EVENTS.size() < 5);
        assertTrue(EVENTS.contains("application:onCreateAfterInject"));
        assertTrue(EVENTS.contains("service:sync"));
        // The activity's held-back calls run in the order the platform made them.
        assertEquals(Arrays.asList("activity:onCreate", "activity:onStart", "activity:onResume"),
                EVENTS.stream().filter(event -> event.startsWith("activity:")).collect(Collectors.toList()));

        activity.pause().stop().destroy();
        final LifecycleGlobalTracking.ActivityTypeRecord record =
                LifecycleGlobalTracking.getInstance().getActivityTypeRecord(TestActivity.class);
        // After destroy, the count of created activities stays at 1 while the count of live ones
        // drops back to 0.
        assertEquals(1, record.getNumberCreated());
        assertEquals(0, record.getNumberLive());
    }

    /**
     * Returns when condition turns false or after 10 seconds, without failing by itself; each pass
     * idles the main looper so posted work runs, then sleeps 10 ms to give background threads
     * time.
     */
    private static void idleMainLooperWhile(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
