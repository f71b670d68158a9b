package com.amazon.avod.config.internal;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.internal.AppStartupConfigNames.Prefixes;
import com.amazon.avod.config.internal.AppStartupConfigNames.ServerNames;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.APKMetricsReporterConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Persists the entire set of config values returned in server response to SharedPrefs db.
 */
public class AppStartupConfigPersistence {
    private final ConfigRegistry mConfigRegistry = ConfigRegistry.getInstance();
    private final APKMetricsReporterConfig mAPKMetricsReporterConfig = APKMetricsReporterConfig.getInstance();

    /**
     * Constructing this blocks until ServiceClientSharedComponents finishes initializing, so
     * creating AppStartupConfigPersistence can block too.
     */
    private final ConfigPairCommiter mConfigPairCommiter = new ConfigPairCommiter();

    @Nonnull
    private SharedPreferences getSharedPreferences() {
        return mConfigRegistry.getConfigEditor(ConfigType.SERVER).getSharedPreferences();
    }

    /**
     * Saves all config in {@code config} to shared preferences.
     *
     * Will <b>delete</b> any existing shared preferences values before saving.
     */
    public void saveConfig(@Nonnull final AppStartupConfigResponse config) {
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AppStartupConfigPersistence:saveConfig");

        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        // SharedPreferences applies clear before the puts of the same commit, so every key missing
        // from this response is dropped from the store.
        editor.clear();

        mConfigPairCommiter.save(Prefixes.CUSTOMER_CONFIG, config.customerConfig, editor);
        mConfigPairCommiter.save(Prefixes.TERRITORY_CONFIG, config.territoryConfig, editor);
        mConfigPairCommiter.save(Prefixes.DEVICE_CONFIG, config.deviceConfig, editor);

        // The list is stored as one comma-joined string; for example, [a, b] becomes "a,b".
        final ImmutableMap<String, String> parsedTestGroupsConfig = ImmutableMap.of(ServerNames.TEST_GROUPS, Joiner.on(',').join(config.testGroupsConfig));
        mConfigPairCommiter.save(Prefixes.TEST_GROUPS_CONFIG, parsedTestGroupsConfig, editor);

        // Synchronous write; the downloaded flag is only set after it returns.
        editor.commit();

        mAPKMetricsReporterConfig.setServerConfigsDownloaded();
        Profiler.endTrace(trace);
    }

    /**
     * Tool used to find the highest version config values.
     * This gives config values a precedence order.
     * This is based on parsing a config value key name to determine
     * the minimum app version required to be used in combination
     * with an app version property of the user's device.
     * The user will obtain the config with the highest
     * minimum version number that is on or below
     * the user's app version.
     */
    static class ConfigPairCommiter {
        private static final int BAD_VERSION = -1;
        private static final int DEFAULT_VERSION = 0;
        /**
         * Versions are encoded as major * 10000 + minor, so 5_0001 becomes 50001, and are compared
         * directly with getAppVersion.
         */
        private static final int MAJOR_MINOR_OFFSET = 10000;
        /**
         * Group 1 is the base key, group 2 the major version and group 3 an optional four-digit
         * minor version. "k_app_ver_5_0001" gives k, 5 and 0001. "k_app_ver_50001" gives major
         * 50001 because the major digits are greedy. "k_app_ver_5_001" does not match and is kept
         * whole as a base key.
         */
        private final static Pattern APP_VER_PATTERN = Pattern.compile("^(.+)_app_ver_(\\d+)(?:_)?((?:\\d{4})?)$");

        private final DeviceIdentity mDeviceIdentity;

        public ConfigPairCommiter() {
            this(ServiceClientSharedComponents.getInstance());
        }

        @VisibleForTesting
        ConfigPairCommiter(@Nonnull final ServiceClientSharedComponents serviceClientSharedComponents) {
            serviceClientSharedComponents.waitForInitializationUninterruptibly();
            mDeviceIdentity
                    = checkNotNull(serviceClientSharedComponents.getDeviceProperties(),
                                   "deviceProperties");
        }

        /**
         * Gives precedence to config values with keys
         * in the format: baseKey_app_ver_<major>[_]<minor, four digits>.
         * For an example a config value key 'testConfig_app_ver_5_0001' would
         * take precedence over any value with the key 'testConfig_app_ver_5'
         * given the user's app version is >= 5_0001.
         *
         * Parses out and compares the version number strings and saves the highest
         * config value. If the key doesn't match the version pattern it is
         * treated as a <i>base version config</i> value. If the version string
         * exceeds the precision of the int data type, the value is skipped.
         */
        public void save(@Nonnull final String editorKey,
                         @Nonnull final ImmutableMap<String, String> config,
                         @Nonnull final SharedPreferences.Editor editor) {
            checkNotNull(editorKey, "editorKeyPrefix");
            checkNotNull(config, "configPairs");
            checkNotNull(editor, "editor");

            final Map<String, Integer> bestConfigs = Maps.newHashMap();

            for (final Map.Entry<String, String> configItem : config.entrySet()) {
                String v2Key = configItem.getKey();
                final String v2Value = configItem.getValue();

                final Matcher matcher = APP_VER_PATTERN.matcher(v2Key);
                // Unversioned keys get version 0, the lowest precedence, so a versioned key with
                // the same base and a higher usable version replaces them.
                int majorMinorVersion = DEFAULT_VERSION;

                if (matcher.find()) {
                    v2Key = matcher.group(1);
                    majorMinorVersion = constructMajorMinorVersion(v2Key, matcher.group(2),
                                                                   matcher.group(3));
                }

                //skip keys whose version could not be parsed
                if (majorMinorVersion == BAD_VERSION) {
                    continue;
                }

                // Keeps the highest version regardless of map order. A later, higher version
                // overwrites the earlier putString under the same key. On a tie the first one seen
                // stays; for example, "k_app_ver_5" and "k_app_ver_5_0000" are both 50000.
                if (bestConfigs.containsKey(v2Key) && bestConfigs.get(v2Key) >= majorMinorVersion) {
                    continue;
                }

                //Do not save if the config value cannot matched up with the device's app version number.
                if (mDeviceIdentity.getAppVersion() < majorMinorVersion) {
                    continue;
                }

                bestConfigs.put(v2Key, majorMinorVersion);

                DLog.devf("Updating service config value (key=%s,value=%s)", v2Key, v2Value);

                // Stored under the base key, so readers never see the version suffix.
                editor.putString(editorKey + v2Key, v2Value);
            }
        }

        private int constructMajorMinorVersion(@Nonnull final String versionlessV2String,
                                               @Nonnull final String majorVersionStr,
                                               @Nonnull final String minorVersionStr) {
            checkNotNull(versionlessV2String, "configKey");
            checkNotNull(majorVersionStr, "majorVersionString");
            checkNotNull(minorVersionStr, "minorVersionString");

            final int majorVersion;
            try {
                majorVersion = Integer.parseInt(majorVersionStr);
            } catch (final NumberFormatException e) {
                DLog.warnf("For key %s, got bad app major version %s", versionlessV2String, majorVersionStr);
                return BAD_VERSION;
            }
            // Integer.MAX_VALUE / 10000 is 214748. Rejecting majors from there up keeps major *
            // 10000 + 9999 within int range. Majors beyond int range already fail parseInt above.
            if (majorVersion >= Integer.MAX_VALUE / MAJOR_MINOR_OFFSET) {
                return BAD_VERSION;
            }
            int majorMinorVersion = majorVersion * MAJOR_MINOR_OFFSET;

            //no minor version given
            if (minorVersionStr.isEmpty()) {
                return majorMinorVersion;
            }

            final int minorVersion;
            try {
                minorVersion = Integer.parseInt(minorVersionStr);
            } catch (final NumberFormatException e) {
                DLog.warnf("For key %s, got bad app minor version %s", versionlessV2String, minorVersionStr);
                return BAD_VERSION;
            }

            majorMinorVersion += minorVersion;

            return majorMinorVersion;
        }
    }
}
