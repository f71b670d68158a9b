package amazon.android.config.internal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.amazon.avod.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * A broadcast receiver that can iterate or add to config overrides.
 */
public class ConfigOverrideBroadcastReceiver extends BroadcastReceiver {

    /**
     * Intent command string for initiating communication with the receiver.
     */
    public static final String INTENT_COMMAND = "avodoverrideconfig";

    /**
     * Intent extra flag used to indicate the configuration key being overridden.
     */
    public static final String INTENT_EXTRA_KEY = "key";

    /**
     * Intent extra flag used to indicate the configuration value being overridden.
     */
    public static final String INTENT_EXTRA_VALUE = "value";

    /**
     * Intent extra flag used to indicate removal of configuration override.
     */
    public static final String INTENT_EXTRA_REMOVE = "remove";

    /**
     * Intent extra flag used to indicate action to perform on configuration file.
     */
    public static final String INTENT_EXTRA_ACTION = "action";
    /**
     * Intent action flag used to indicate printing config overrides.
     */
    public static final String INTENT_ACTION_PRINT_COMMAND = "print";

    /**
     * Intent action flag used to indicate clearing config overrides.
     */
    public static final String INTENT_ACTION_CLEAR_COMMAND = "clear";

    /**
     * Supplier for abstracting getting the {@link SharedPreferences} file.
     */
    private final Supplier<SharedPreferences> mOverrideSupplier;

    /**
     * Constructs a new ConfigOverrideBroadcastReceiver.
     *
     * @param overrideSupplier Supplier for abstracting getting the {@link SharedPreferences} file.
     */
    public ConfigOverrideBroadcastReceiver(final Supplier<SharedPreferences>
                                                   overrideSupplier) {
        mOverrideSupplier = Suppliers.memoize(overrideSupplier);
    }

    /**
     * Registers the BroadcastReceiver. Only senders holding {@link Manifest.permission#DUMP}, such
     * as adb shell, reach it.
     *
     * @param context Context used to create the {@link ConfigOverrideBroadcastReceiver} for
     * registration.
     */
    public void register(final Context context) {
        context.registerReceiver(this, new IntentFilter(INTENT_COMMAND), Manifest.permission.DUMP, null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String key = intent.getStringExtra(INTENT_EXTRA_KEY);
        final String value = intent.getStringExtra(INTENT_EXTRA_VALUE);

        if (key != null && value != null) {
            putConfig(key, value);
            printOverrides();
            return;
        }

        final String remove = intent.getStringExtra(INTENT_EXTRA_REMOVE);
        if (remove != null) {
            deleteConfig(remove);
            printOverrides();
            return;
        }

        final String action = intent.getStringExtra(INTENT_EXTRA_ACTION);
        if (action != null) {

            switch (action) {
                case INTENT_ACTION_PRINT_COMMAND:
                    printOverrides();
                    break;
                case INTENT_ACTION_CLEAR_COMMAND:
                    clear();
                    printOverrides();
                    break;
                default:
                    DLog.errorf("ConfigOverride intent action unrecognized. Acceptable action "
                            + "commands are \"%s\" and \"%s\"",
                            INTENT_ACTION_PRINT_COMMAND, INTENT_ACTION_CLEAR_COMMAND);
                    DLog.errorf("ConfigOverride Acceptable key action is --es %s {key} --es %s "
                            + "{value}", INTENT_EXTRA_KEY, INTENT_EXTRA_VALUE);

                    DLog.errorf("ConfigOverride Acceptable remove action is --es %s {key}",
                            INTENT_EXTRA_REMOVE);
            }
        }
    }

    /**
     * Log the existing overrides for debugging.
     */
    private void printOverrides() {
        final Map<String, ?> all = mOverrideSupplier.get().getAll();
        DLog.errorf("------------------------ ConfigOverride Printing all config overrides ------" +
                "------------------");
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            DLog.errorf("ConfigOverride key: %s value: %s", entry.getKey(), entry.getValue());
        }
        DLog.errorf("------------------------ ConfigOverride Done printing all config overrides -" +
                "-----------------------");
    }

    private void putConfig(final String key, final String value) {
        DLog.errorf("ConfigOverride adding override for key=%s, value=%s", key, value);
        mOverrideSupplier.get().edit().putString(key, value).commit();
    }

    private void clear() {
        DLog.errorf("ConfigOverride removing all overrides");
        mOverrideSupplier.get().edit().clear().commit();
    }

    private void deleteConfig(final String key) {
        DLog.errorf("ConfigOverride removing override for key=%s", key);
        mOverrideSupplier.get().edit().remove(key).commit();
    }
}
