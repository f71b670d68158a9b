/*
 * Holds one ConfigEditor per ConfigType. Each editor reads a named private preferences file, or
 * the default preferences for USER, through a supplier that looks up the Context only when asked.
 * The editors are built with the instance, before any Context exists, so initialize must be called
 * before any value is read; until then every supplier throws. The SERVER and PLAYBACK_HEURISTICS
 * editors also get the override preferences supplier, which is handed as well to the override
 * broadcast receiver set up in initialize. resetInstance swaps in a fresh, uninitialized registry.
 */
package amazon.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import amazon.android.config.internal.ConfigOverrideBroadcastReceiver;
import amazon.android.config.internal.DefaultConfigEditor;
import amazon.android.config.internal.OverrideServerConfigEditor;
import com.amazon.avod.core.Framework;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Singleton used internally by PlaybackConfig to store the Shared Preferences for the different {@link ConfigType}.
 */
public class ConfigRegistry {

    public static final String SDK_PREF_NAMESPACE = "SDKPreferences";
    public static final String OVERRIDE_NAMESPACE = "OverrideServerConfigPreferences";
    public static final String INTERNAL_PREF_NAMESPACE = "InternalPreferences";
    public static final String PERSISTENT_PREF_NAMESPACE = "PersistentPreferences";
    public static final String SERVER_PREF_NAMESPACE = "ServerPreferences";
    public static final String PLAYBACK_HEURISTICS_NAMESPACE = "PlaybackHeuristicsPreferences";
    public static final String ACCOUNT_PREF_NAMESPACE = "AccountPreferences";
    public static final String LOCALIZATION_PREF_NAMESPACE = "LocalizationPreferences";

    /**
     * Private class that lazy loads and manages access to the singleton instance.
     */
    private static class SingletonHolder {
        /**
         * Volatile so that a registry swapped in by resetInstance is seen by every thread calling
         * getInstance afterwards.
         */
        private static volatile ConfigRegistry sInstance = new ConfigRegistry();
    }

    /**
     * @return the current instance of this singleton.
     */
    public static ConfigRegistry getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Resets the underlying singleton to a pristine state.
     */
    public static void resetInstance() {
        // The new registry has no Context, so initialize must be called on it again before its
        // editors are read; callers still holding the old instance keep using it.
        SingletonHolder.sInstance = new ConfigRegistry();
    }


    /**
     * Null until initialize runs; every preferences supplier checks it at each call, not at
     * construction.
     */
    private Context mContext;

    /**
     * Created on each initialize call, but registered only when local overrides are allowed.
     */
    private ConfigOverrideBroadcastReceiver mConfigOverrideBroadcastReceiver;

    /**
     * Must stay above mEditors: field initializers run in source order, so the server and
     * heuristics editors built below receive this supplier rather than null.
     */
    private final Supplier<SharedPreferences> mOverridePreferences = new Supplier<SharedPreferences>() {
        @Override
        public SharedPreferences get() {
            Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
            return mContext.getSharedPreferences(OVERRIDE_NAMESPACE, Context.MODE_PRIVATE);
        }
    };

    /**
     * Built once per registry while the Context is still null; this works because each editor
     * keeps only a supplier and the preferences are fetched later. ACCOUNT and LOCALIZATION share
     * getNamedPreferencesEditor with PERSISTENT and differ only in the file name.
     */
    private final Map<ConfigType, ConfigEditor> mEditors = new ImmutableMap.Builder<ConfigType, ConfigEditor>()
            .put(ConfigType.SERVER, getServerPreferencesEditor())
            .put(ConfigType.USER, getUserPreferencesEditor())
            .put(ConfigType.INTERNAL, getInternalPreferencesEditor())
            .put(ConfigType.PERSISTENT, getPersistentPreferencesEditor())
            .put(ConfigType.SDK, getSdkPreferencesEditor())
            .put(ConfigType.PLAYBACK_HEURISTICS, getPlaybackHeuristicsPreferencesEditor())
            .put(ConfigType.DEBUG_OVERRIDES, getOverridePreferencesEditor())
            .put(ConfigType.ACCOUNT, getNamedPreferencesEditor(ACCOUNT_PREF_NAMESPACE))
            .put(ConfigType.LOCALIZATION, getNamedPreferencesEditor(LOCALIZATION_PREF_NAMESPACE))
            .build();

    /**
     * <i><b>IMPORTANT:</b></i> This class should only be initialized by the {@link #getInstance() singleton implementation}.
     */
    ConfigRegistry() {
    }

    /**
     * Stores the context and registers the config override receiver when local overrides are allowed.
     * @param context the context used to access the shared preferences
     */
    public void initialize(final Context context) {
        // The Context is stored first so that the server preferences read a few lines down can
        // already resolve.
        mContext = Preconditions.checkNotNull(context, "A valid Context must be supplied");

        mConfigOverrideBroadcastReceiver = new ConfigOverrideBroadcastReceiver(this.mOverridePreferences);
        try {
            // Overrides are enabled either by the debug configuration or by the server value
            // framework_allowLocalConfigOverride being exactly the string "true"; any other value,
            // including a missing key that falls back to "false", leaves the receiver
            // unregistered.
            if (Framework.isDebugConfigurationEnabled() || mEditors.get(ConfigType.SERVER).getSharedPreferences().getString(
                    "framework_allowLocalConfigOverride", "false").equals("true")) {
                mConfigOverrideBroadcastReceiver.register(mContext);
            }
        } catch (final Exception ex) {
            // A failure while reading the flag or registering is logged and swallowed, so
            // initialize still returns with the Context set and the editors usable.
            DLog.exceptionf(ex, "Exception parsing local override config value");
        }
    }

    public ConfigEditor getConfigEditor(final ConfigType configType) {
        // Throws IllegalStateException for a type with no editor in the map; every type put into
        // mEditors is accepted.
        Preconditions.checkState(mEditors.containsKey(configType));
        return mEditors.get(configType);
    }


    private final ConfigEditor getServerPreferencesEditor() {
        // Server values are read from the server file, with the shared override preferences
        // supplier passed alongside.
        return new OverrideServerConfigEditor(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(SERVER_PREF_NAMESPACE, Context.MODE_PRIVATE);
            }
        }, mOverridePreferences);
    }

    private final ConfigEditor getUserPreferencesEditor() {
        return new DefaultConfigEditor(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
                // USER is the only type backed by the app's default preferences file rather than a
                // named one, and its editor is labelled "User".
                return PreferenceManager.getDefaultSharedPreferences(mContext);
            };
        }, "User");
    }

    private final ConfigEditor getInternalPreferencesEditor() {
        return new DefaultConfigEditor(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(INTERNAL_PREF_NAMESPACE, Context.MODE_PRIVATE);
            };
        }, INTERNAL_PREF_NAMESPACE);
    }

    private final ConfigEditor getPersistentPreferencesEditor() {
        return getNamedPreferencesEditor(PERSISTENT_PREF_NAMESPACE);
    }

    /**
     * The namespace serves both as the preferences file name and as the editor's label.
     */
    private ConfigEditor getNamedPreferencesEditor(final String namespace) {
        return new DefaultConfigEditor(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(namespace, Context.MODE_PRIVATE);
            };
        }, namespace);
    }

    private final ConfigEditor getPlaybackHeuristicsPreferencesEditor() {
        return new OverrideServerConfigEditor(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(PLAYBACK_HEURISTICS_NAMESPACE, Context.MODE_PRIVATE);
            };
        }, mOverridePreferences);
    }

    private final ConfigEditor getOverridePreferencesEditor() {
        // Reuses the same supplier object that the server-side editors and the broadcast receiver
        // hold, so all of them reach the same override file.
        return new DefaultConfigEditor(mOverridePreferences, OVERRIDE_NAMESPACE);
    }


    private final ConfigEditor getSdkPreferencesEditor() {
        return new DefaultConfigEditor(new SdkSharedPreferencesSupplier(), SDK_PREF_NAMESPACE);
    }

    private class SdkSharedPreferencesSupplier implements Supplier<SharedPreferences> {

        @Override
        public SharedPreferences get() {
            // Unlike the other suppliers this one throws IllegalStateException, not
            // NullPointerException, when initialize has not run.
            Preconditions.checkState(mContext != null, "ConfigRegistry must be initialized before accessing the config values.");

            // The mode depends on the device's API level: below Android N the file is opened with
            // MODE_WORLD_READABLE, and from N on with MODE_PRIVATE.
            final int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE;
            return mContext.getSharedPreferences(SDK_PREF_NAMESPACE, mode);
        }
    }
}
