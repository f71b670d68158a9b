/*
 * Checks that config values can be overridden at run time by broadcasts to
 * ConfigOverrideBroadcastReceiver. An intent with key and value extras sets an override, remove
 * drops it, and action clear drops it too; after each of these the value falls back to its
 * default. Broadcasts change nothing when the sender lacks the DUMP permission, or when
 * framework_allowLocalConfigOverride is false and the framework's debug configuration is off. Each
 * test writes the flag before it resets and initializes the registry, so the flag is in place when
 * the registry is set up.
 */
package amazon.android.config.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.avod.core.Framework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigOverrideBroadcastReceiverTest {

    private static class EndpointSettings extends ServerConfigBase {
        final ConfigurationValue<String> mEndpoint = newStringConfigValue("test_endpoint", "https://default.invalid");
    }

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // the broadcasts come from adb shell, which holds DUMP
        shadowOf(mContext).grantPermissions(Manifest.permission.DUMP);
    }

    private void initializeRegistry(final String allowLocalOverride) {
        // A server-pushed flag lets the registry register the override receiver.
        mContext.getSharedPreferences(ConfigRegistry.SERVER_PREF_NAMESPACE, Context.MODE_PRIVATE)
                .edit().putString("framework_allowLocalConfigOverride", allowLocalOverride).commit();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(mContext);
    }

    /**
     * keyValue is an optional second extra, used only when exactly one name and one value are
     * passed; any other count adds nothing.
     */
    private void broadcast(final String extra, final String value, final String... keyValue) {
        final Intent intent = new Intent(ConfigOverrideBroadcastReceiver.INTENT_COMMAND).putExtra(extra, value);
        if (keyValue.length == 2) {
            intent.putExtra(keyValue[0], keyValue[1]);
        }
        mContext.sendBroadcast(intent);
        // Idling the main looper runs the queued broadcast delivery, so the receiver has acted
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsSetRemoveAndClearOverrides() {
        initializeRegistry("true");
        final EndpointSettings settings = new EndpointSettings();

        broadcast("key", "test_endpoint", "value", "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", settings.mEndpoint.getValue());

        broadcast("remove", "test_endpoint");
        assertEquals("https://default.invalid", settings.mEndpoint.getValue());

        broadcast("key", "test_endpoint", "value", "http://127.0.0.1:9090");
        // Clear is sent right after a fresh override, so the assert shows clear removed it and not
        // the earlier remove.
        broadcast("action", "clear");
        assertEquals("https://default.invalid", settings.mEndpoint.getValue());
    }

    @Test
    public void broadcastsFromSendersWithoutDumpAreIgnored() {
        initializeRegistry("true");
        final EndpointSettings settings = new EndpointSettings();
        // The permission is denied after the registry is set up, so the only difference from the
        // first test is what the sender holds at send time.
        shadowOf(mContext).denyPermissions(Manifest.permission.DUMP);

        broadcast("key", "test_endpoint", "value", "http://127.0.0.1:8080");
        assertEquals("https://default.invalid", settings.mEndpoint.getValue());
    }

    @Test
    public void overridesAreIgnoredUnlessAllowed() throws Exception {
        // another test in this JVM may have turned the debug configuration on: this one needs it off
        final java.lang.reflect.Field debug = Framework.class.getDeclaredField("sIsDebugConfigurationEnabled");
        debug.setAccessible(true);
        // setBoolean with a null target writes the static field; it runs before initializeRegistry
        // so the flag is already off when the registry is set up.
        debug.setBoolean(null, false);
        initializeRegistry("false");
        final EndpointSettings settings = new EndpointSettings();

        broadcast("key", "test_endpoint", "value", "http://127.0.0.1:8080");
        assertEquals("https://default.invalid", settings.mEndpoint.getValue());
    }
}
