/*
 * Lets a developer add, remove, list or wipe entries in a SharedPreferences override store by
 * sending broadcasts with the avodoverrideconfig action. onReceive checks the extras in a fixed
 * priority: key with value first, then remove, then action. It acts on the first that matches, and
 * each change is followed by a full dump of the store to the error log. The store is fetched
 * through a memoized supplier on first use, and nothing is received until register has been called
 * with a Context.
 */
package com.amazon.avod.playback.config.internal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This broadcast receiver allows developers to override config values using broadcast intents.
 * Only senders holding {@link Manifest.permission#DUMP}, such as adb shell, reach it.
 * Acceptable actions
 *              override a config       intent -a avodoverrideconfig --es key keyString --es value valueString
 *              delete an override      intent -a avodoverrideconfig --es remove key_string
 *              print all overrides     intent -a avodoverrideconfig --es action print
 *              clear all overrides     intent -a avodoverrideconfig --es action clear
 */
public class ConfigOverrideBroadcastReceiver extends BroadcastReceiver {

    public static final String INTENT_COMMAND = "avodoverrideconfig";

    public static final String INTENT_EXTRA_KEY = "key";
    public static final String INTENT_EXTRA_VALUE = "value";
    public static final String INTENT_EXTRA_REMOVE = "remove";
    public static final String INTENT_EXTRA_ACTION = "action";

    public static final String INTENT_ACTION_PRINT_COMMAND = "print";
    public static final String INTENT_ACTION_CLEAR_COMMAND = "clear";

    private final Supplier<SharedPreferences> mOverrideSupplier;

    public ConfigOverrideBroadcastReceiver(final Supplier<SharedPreferences> overrideSupplier) {
        // Memoizing defers getting the preferences until the first use and then reuses the same
        // instance for every later intent.
        mOverrideSupplier = Suppliers.memoize(overrideSupplier);
    }

    public void register(final Context context) {
        // Requiring the DUMP permission of the sender limits which senders can deliver these
        // broadcasts. The null handler means onReceive runs on the main thread.
        context.registerReceiver(this, new IntentFilter(INTENT_COMMAND), Manifest.permission.DUMP, null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String key = intent.getStringExtra(INTENT_EXTRA_KEY);
        final String value = intent.getStringExtra(INTENT_EXTRA_VALUE);

        // Both extras are required. A key without a value falls through, and an intent carrying
        // key, value and remove performs only the put.
        if (key != null && value != null) {
            putConfig(key, value);
            printOverrides();
            return;
        }

        final String itemToRemove = intent.getStringExtra(INTENT_EXTRA_REMOVE);
        if (itemToRemove != null) {
            deleteConfig(itemToRemove);
            printOverrides();
            return;
        }

        final String action = intent.getStringExtra(INTENT_EXTRA_ACTION);
        // An intent with none of the recognized extras is ignored without any log output.
        if (action != null) {
            // Matching is exact and case-sensitive, so "Print" reaches the default branch.
            switch (action) {
            case INTENT_ACTION_PRINT_COMMAND:
                printOverrides();
                break;
            case INTENT_ACTION_CLEAR_COMMAND:
                clear();
                printOverrides();
                break;
            default:
                DLog.errorf("ConfigOverride intent action unrecognized. Acceptable action commands are \"print\" and \"clear\"");
                DLog.errorf("ConfigOverride Acceptable key action is --es key {key} --es value {value}");
                DLog.errorf("ConfigOverride Acceptable remove action is --es remove {key}");
                break;
            }
        }
    }

    private void printOverrides() {
        final Map<String, ?> defaultOverrides = mOverrideSupplier.get().getAll();
        DLog.errorf("------------------------ ConfigOverride Printing all config overrides ------------------------");

        for (Map.Entry<String, ?> entry : defaultOverrides.entrySet()) {
            DLog.errorf("ConfigOverride key: %s value: %s", entry.getKey(), entry.getValue());
        }

        DLog.errorf("------------------------ ConfigOverride Done printing all config overrides ------------------------");
    }

    private void putConfig(@Nonnull final String key, @Nonnull final String value) {
        DLog.errorf("ConfigOverride adding override for key=%s, value=%s", key, value);
        // Every override is stored as a string, whatever type the setting reads. commit writes to
        // disk synchronously on the calling thread, and its success flag is ignored.
        mOverrideSupplier.get()
                         .edit()
                         .putString(key, value)
                         .commit();
    }

    private void clear() {
        DLog.errorf("ConfigOverride removing all overrides");
        mOverrideSupplier.get()
                         .edit()
                         .clear()
                         .commit();
    }

    private void deleteConfig(@Nonnull final String key) {
        DLog.errorf("ConfigOverride removing override for key=%s", key);
        mOverrideSupplier.get()
            .edit()
            .remove(key)
            .commit();
    }
}
