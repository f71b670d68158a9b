package com.amazon.avod.playback;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Maps the language tags of a live stream manifest to language codes and display names. Keys are
 * lower-case manifest tags; both maps come from server configuration as "tag:value" entries
 * separated by ",".
 */
public class LiveLanguageConfig extends ConfigBase {
    private static final String ENTRY_DELIMITER = ",";
    private static final String KEY_VALUE_DELIMITER = ":";

    private final ConfigurationValue<Map<String, String>> mLanguageCodeMapping;
    private final ConfigurationValue<Map<String, String>> mDisplayNameMapping;

    private static final LiveLanguageConfig INSTANCE = new LiveLanguageConfig();

    public static LiveLanguageConfig getInstance() {
        return INSTANCE;
    }

    LiveLanguageConfig() {
        super("aiv.live.language");
        mLanguageCodeMapping = newStringMapConfigValue("live_languageCodeMapping",
                "eng:en-us",
                ENTRY_DELIMITER, KEY_VALUE_DELIMITER, ConfigType.SERVER);
        mDisplayNameMapping = newStringMapConfigValue("live_languageDisplayNameMapping",
                "eng:English",
                ENTRY_DELIMITER, KEY_VALUE_DELIMITER, ConfigType.SERVER);
    }

    /**
     * @return manifest tag to language code; a language code maps back to one tag only.
     */
    @Nonnull
    public ImmutableBiMap<String, String> getLanguageCodeMapping() {
        // A bimap holds each language code once: a later tag with the same code replaces the earlier.
        final HashBiMap<String, String> mapping = HashBiMap.create();
        for (final Map.Entry<String, String> entry : lowerCaseKeys(mLanguageCodeMapping.getValue()).entrySet()) {
            mapping.forcePut(entry.getKey(), entry.getValue());
        }
        return ImmutableBiMap.copyOf(mapping);
    }

    /**
     * @return manifest tag to the name shown for the language.
     */
    @Nonnull
    public ImmutableMap<String, String> getDisplayNameMapping() {
        return ImmutableMap.copyOf(lowerCaseKeys(mDisplayNameMapping.getValue()));
    }

    private static Map<String, String> lowerCaseKeys(final Map<String, String> map) {
        final Map<String, String> result = new java.util.LinkedHashMap<>();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            result.put(entry.getKey().trim().toLowerCase(), entry.getValue().trim());
        }
        return result;
    }
}
