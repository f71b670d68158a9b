/*
 * Checks how the network monitor module reacts to a strict error while the device has no active
 * network. With no account set, a no-network dialog fragment tagged "fragment_alert" is added to
 * the shown activity. With a child as the current account, the monitor starts the React feature
 * OfflineRetry instead, but only once its throttle has been reset.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.tahoe.react.modules.NetworkMonitorBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.amazon.tahoe.react.StartTestSupport.CHILD;
import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
public class NetworkMonitorTest {

    @Test
    public void offlineParentSeesTheDialogAndOfflineChildTheRetryFeature() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info is what makes the device read as offline for the rest of the
        // test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkMonitorBridge monitor = module(NetworkMonitorBridge.class);
        Activity screen = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();

        monitor.onStrictError();
        // The dialog fragment is added through posted work, so the main looper is idled before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("fragment_alert"));

        register(PARENT, null);
        register(CHILD, null);
        app().getAccountManager().setCurrentAccount(CHILD);
        monitor.onStrictError();
        assertNull("throttled within five seconds", shadowOf(screen).getNextStartedActivity());
        // Clearing the throttle lets the third call through; without it the next started activity
        // would be null here as well.
        monitor.resetThrottle();
        monitor.onStrictError();
        Intent retry = shadowOf(screen).getNextStartedActivity();
        assertEquals("OfflineRetry", retry.getStringExtra("featureName"));
        // The retry screen is asked to hide the navigation bar, passed as a boolean inside the
        // featureParams bundle.
        assertEquals(true, retry.getBundleExtra("featureParams").getBoolean("hideNavigationBar"));
    }
}
