/*
 * Persists a flat string map of heuristics settings in SharedPreferences and builds
 * HeuristicsConfig objects from it. reload replaces the whole stored map and stamps it with the
 * current time, and getTimeToLiveMillis later compares that time against a stored lifetime.
 * getDefaultHeuristicsConfig wraps the stored values alone. createMergedHeuristicsConfig layers
 * caller overrides and a second, debug-override editor on top of those values. Both builders hand
 * the same maps to every Fixed* config alongside its own weblab or static fallback, and log the
 * effective map as a QA note.
 */
package com.amazon.avod.dash.config.miyagi;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.G2S2NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.dash.config.bola.BolaConfig;
import com.amazon.avod.dash.config.weblab.WebLabCVBRSupportConfig;
import com.amazon.avod.dash.config.weblab.WebLabDownloadConfig;
import com.amazon.avod.dash.config.weblab.WebLabGraphConfigVOD;
import com.amazon.avod.dash.config.weblab.WebLabThroughputBitrateSelectorConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * This stores the backend heuristics configuration in the client's {@link SharedPreferences}.
 */
public class SharedPreferencesHeuristicsConfigStore implements HeuristicsConfigStore {

    /**
     * {@link ConfigEditor} that stores heuristics configs fetched from backend in the {@link SharedPreferences}
     */
    private final ConfigEditor mConfigEditor;
    /**
     * Editor for debug overrides; in createMergedHeuristicsConfig its entries take precedence over
     * both the stored values and the caller-supplied overrides.
     */
    private final ConfigEditor mOverridesConfigEditor;
    /**
     * Empty override map passed to every Fixed* config by getDefaultHeuristicsConfig, so only the
     * stored values and the fallbacks apply there.
     */
    private static final ImmutableMap<String, String> NO_VALUE = ImmutableMap.<String, String>builder().build();

    /**
     * Returns the process-wide instance built from the registry's editors; it is created once,
     * when this call first initializes SingletonHolder.
     */
    public static SharedPreferencesHeuristicsConfigStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public SharedPreferencesHeuristicsConfigStore() {
        // Both editors come from the shared ConfigRegistry, one for the stored heuristics and one
        // for the debug overrides.
        this(ConfigRegistry.getInstance().getConfigEditor(ConfigType.PLAYBACK_HEURISTICS),
             ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES));
    }

    /**
     * Package-private so other editors can be supplied directly; construction throws
     * NullPointerException if either editor is null.
     */
    SharedPreferencesHeuristicsConfigStore(final @Nonnull ConfigEditor configEditor,
                                           final @Nonnull ConfigEditor overridesConfigEditor) {
        mConfigEditor = Preconditions.checkNotNull(configEditor, "configEditor");
        mOverridesConfigEditor = Preconditions.checkNotNull(overridesConfigEditor, "overridesConfigEditor");
    }

    @Override
    public @Nonnull HeuristicsConfig getDefaultHeuristicsConfig() {
        // getAll also returns the "storedTime" long written by reload, so that timestamp appears
        // here as a decimal string alongside the settings.
        final Map<String, String> heuristicsConfig = convertMap(mConfigEditor.getAll());
        QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_DETAILS).addMetric(
                QALog.QAMetric.NOTE,
                new JSONObject(heuristicsConfig)).send();
        // Each sub-config gets the empty override map, the stored map and its own fallback
        // instance; the settings ID comes only from the stored "settingsId" entry.
        return new HeuristicsConfig(new FixedGraphConfig(NO_VALUE, heuristicsConfig, WebLabGraphConfigVOD.getInstance()),
                new FixedDownloadConfig(NO_VALUE, heuristicsConfig, WebLabDownloadConfig.getInstance()),
                new FixedCVBRSupportConfig(NO_VALUE, heuristicsConfig, WebLabCVBRSupportConfig.getInstance()),
                new FixedThroughputBitrateSelectorConfig(NO_VALUE, heuristicsConfig,
                        WebLabThroughputBitrateSelectorConfig.getInstance()),
                new FixedHeuristicsPlaybackConfig(NO_VALUE, heuristicsConfig, SmoothStreamingPlaybackConfig.INSTANCE,
                        LiveStreamingPlaybackConfig.getInstance(), SmoothStreamingHeuristicConfig.getInstance(
                        new DeviceConfiguration())),
                new FixedNativeShortBufferHeuristicsConfig(NO_VALUE, heuristicsConfig,
                        G2S2NativeShortBufferHeuristicsConfig.getInstance()),
                new FixedQoeConfig(NO_VALUE, heuristicsConfig, QoeConfig.INSTANCE),
                new FixedBolaConfig(NO_VALUE, heuristicsConfig, BolaConfig.INSTANCE),
                getHeuristicsSettingsId(heuristicsConfig));
    }

    @Override
    public @Nonnull HeuristicsConfig createMergedHeuristicsConfig(final @Nonnull Map<String, String> partialConfigOverrides) {
        Preconditions.checkNotNull(partialConfigOverrides, "partialConfig");
        final Map<String, String> heuristicsConfig = convertMap(mConfigEditor.getAll());
        // Debug overrides are read fresh on every call, so a change to them applies to the next
        // merged config without a reload.
        final Map<String, String> debugOverrides = convertMap((mOverridesConfigEditor.getAll()));
        final Map<String, String> mergedDebugOverrides = Maps.newHashMapWithExpectedSize(
                partialConfigOverrides.size() + debugOverrides.size());
        // The order of these puts sets precedence: debug overrides are put after caller overrides,
        // so on a shared key the debug value wins.
        mergedDebugOverrides.putAll(partialConfigOverrides);
        mergedDebugOverrides.putAll(debugOverrides);
        final Map<String, String> mergedConfig = Maps.newHashMapWithExpectedSize(
                heuristicsConfig.size() + partialConfigOverrides.size());
        // Overrides are copied after the stored values, so stored {a=1,b=2} with overrides {b=5}
        // gives {a=1,b=5}. This merged map only feeds the QA log; the sub-configs receive the two
        // maps separately.
        mergedConfig.putAll(heuristicsConfig);
        mergedConfig.putAll(mergedDebugOverrides);
        QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_DETAILS).addMetric(
                QALog.QAMetric.NOTE,
                new JSONObject(mergedConfig)).send();

        // Unlike the default config, the ID here prefers a "settingsId" found in the merged
        // overrides over the stored one.
        return new HeuristicsConfig(new FixedGraphConfig(mergedDebugOverrides, heuristicsConfig,
                                                         WebLabGraphConfigVOD.getInstance()),
                                    new FixedDownloadConfig(mergedDebugOverrides, heuristicsConfig,
                                                            WebLabDownloadConfig.getInstance()),
                                    new FixedCVBRSupportConfig(mergedDebugOverrides, heuristicsConfig,
                                                               WebLabCVBRSupportConfig.getInstance()),
                                    new FixedThroughputBitrateSelectorConfig(mergedDebugOverrides, heuristicsConfig,
                                                                             WebLabThroughputBitrateSelectorConfig
                                                                                     .getInstance()),
                                    new FixedHeuristicsPlaybackConfig(mergedDebugOverrides,
                                                                      heuristicsConfig,
                                                                      SmoothStreamingPlaybackConfig.INSTANCE,
                                                                      LiveStreamingPlaybackConfig.getInstance(),
                                                                      SmoothStreamingHeuristicConfig.getInstance(
                                                                              new DeviceConfiguration())),
                                    new FixedNativeShortBufferHeuristicsConfig(mergedDebugOverrides, heuristicsConfig,
                                                                               G2S2NativeShortBufferHeuristicsConfig
                                                                                       .getInstance()),
                                    new FixedQoeConfig(mergedDebugOverrides, heuristicsConfig,
                                                       QoeConfig.INSTANCE),
                                    new FixedBolaConfig(mergedDebugOverrides, heuristicsConfig,
                                                       BolaConfig.INSTANCE),
                                    getHeuristicsSettingsIdForMergedConfig(mergedDebugOverrides, heuristicsConfig));
    }

    @Override
    public void reload(final Map<String, String> heuristicsConfig) {
        // When committed, the clear is applied before the new puts, so keys missing from the new
        // map are removed rather than kept from the previous load.
        final SharedPreferences.Editor preferencesEditor = mConfigEditor.getSharedPreferences().edit();
        preferencesEditor.clear();

        for (final Map.Entry<String, String> entry : heuristicsConfig.entrySet()) {
            preferencesEditor.putString(entry.getKey(), entry.getValue());
        }
        // Update the storedTime value for stored value life time.
        preferencesEditor.putLong("storedTime", System.currentTimeMillis());
        // commit writes synchronously, so the next getAll or getTimeToLiveMillis call sees the new
        // values and the new timestamp.
        preferencesEditor.commit();

        DLog.logf("Updated default heuristics configuration");
    }

    @Override
    public long getTimeToLiveMillis() {
        // -1 marks a missing value for both reads: the lifetime from the stored config and the
        // timestamp written by reload.
        final long timeToLiveMillis = mConfigEditor.getLongConfig("caching_timeToLiveMillis", -1L);
        final long storedTimeMillis = mConfigEditor.getSharedPreferences().getLong("storedTime", -1L);

        if (timeToLiveMillis != -1L && storedTimeMillis != -1L) {
            // Remaining lifetime is storedTime + ttl - now. For example, with storedTime 1000 and
            // ttl 5000, a call at 3000 returns 3000, and any call after 6000 returns a negative
            // value.
            return storedTimeMillis - System.currentTimeMillis() + timeToLiveMillis;
        } else {
            DLog.warnf("Bad time value. timeToLiveMillis when storing: %s ms. storedTimeMillis: %s ms.",
                    timeToLiveMillis, storedTimeMillis);
            // -1 is returned whenever either value is missing, for example before the first
            // reload.
            return -1L;
        }
    }

    /**
     * Resolves the settings ID from the merged overrides first and from the stored values only
     * when the overrides lack the key. Overrides {settingsId=A} with stored {settingsId=B} yield
     * A, and a missing or null value becomes "HeuristicsSettingsIdNotFound".
     */
    @Nonnull
    String getHeuristicsSettingsIdForMergedConfig(
            final @Nonnull Map<String, String> partialConfigOverrides,
            final @Nonnull Map<String, String> appLoadConfigValues) {
        final String value;
        // Get settings Id. If not in partialConfigOverrides, get from values fetched from app/load api response.
        if (Preconditions.checkNotNull(partialConfigOverrides, "partialConfigOverrides")
                .containsKey("settingsId")) {
            value = partialConfigOverrides.get("settingsId");
        } else {
            value = Preconditions.checkNotNull(appLoadConfigValues, "appLoadValues")
                    .get("settingsId");
        }
        return value == null ? "HeuristicsSettingsIdNotFound" : value;
    }

    /**
     * Reads "settingsId" from the stored values only, and returns "HeuristicsSettingsIdNotFound"
     * when it is absent.
     */
    @Nonnull
    String getHeuristicsSettingsId(final @Nonnull Map<String, String> appLoadConfigValues) {
        final String value = appLoadConfigValues.get("settingsId");
        return value == null ? "HeuristicsSettingsIdNotFound" : value;
    }

    /**
     * Turns the SharedPreferences value map into strings with toString, so the long timestamp
     * becomes text like any other value; the keys and the entry count stay the same.
     */
    private static Map<String, String> convertMap(final Map<String, Object> map) {
        final Map<String, String> converted = Maps.newHashMapWithExpectedSize(map.size());
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            converted.put(entry.getKey(), entry.getValue().toString());
        }
        return converted;

    }

    /**
     * The JVM initializes this holder, and so builds INSTANCE, only on its first access from
     * getInstance.
     */
    private static class SingletonHolder {
        private static final SharedPreferencesHeuristicsConfigStore INSTANCE = new SharedPreferencesHeuristicsConfigStore();
    }
}
