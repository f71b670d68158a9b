/*
 * Checks how a ServerConfigBase value is resolved: the default when nothing is stored, then a
 * string from the server preferences store parsed to the value's type, then a debug override above
 * that. A non-numeric server string falls back to the default. updateValue on a server value
 * throws, while an account-typed value written with updateValue is read back by a fresh instance.
 */
package amazon.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigBaseTest {

    private static class PlayerSettings extends ServerConfigBase {
        final ConfigurationValue<Integer> mBufferSeconds = newIntConfigValue("test_bufferSeconds", 30);
        final ConfigurationValue<Boolean> mAutoPlay = newBooleanConfigValue("test_autoPlay", true, ConfigType.ACCOUNT);
    }

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Resets the registry singleton before initializing it, so the test starts from fresh
        // registry state.
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(mContext);
    }

    @Test
    public void serverValueIsReadAndDebugOverrideWinsOverIt() {
        final PlayerSettings settings = new PlayerSettings();
        assertEquals(30, (int) settings.mBufferSeconds.getValue());

        // Server-pushed settings arrive as strings in the server store.
        mContext.getSharedPreferences(ConfigRegistry.SERVER_PREF_NAMESPACE, Context.MODE_PRIVATE)
                .edit().putString("test_bufferSeconds", "45").commit();
        assertEquals(45, (int) settings.mBufferSeconds.getValue());

        // Debug overrides are written through the registry's editor, while the server store is
        // written straight into SharedPreferences with commit(), which writes synchronously.
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig("test_bufferSeconds", "60");
        assertEquals(60, (int) settings.mBufferSeconds.getValue());

        // A server value that is no number falls back to the default; the server store is read-only.
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES).remove("test_bufferSeconds");
        mContext.getSharedPreferences(ConfigRegistry.SERVER_PREF_NAMESPACE, Context.MODE_PRIVATE)
                .edit().putString("test_bufferSeconds", "lots").commit();
        assertEquals(30, (int) settings.mBufferSeconds.getValue());
        try {
            settings.mBufferSeconds.updateValue(10);
            fail("server settings are read-only");
        } catch (final UnsupportedOperationException expected) {
        }

        // Account settings are kept by the app and read back by a new instance.
        assertTrue(settings.mAutoPlay.getValue());
        settings.mAutoPlay.updateValue(false);
        // A new PlayerSettings reading false shows the update is kept outside the instance, not
        // only in its field.
        assertFalse(new PlayerSettings().mAutoPlay.getValue());
    }
}
