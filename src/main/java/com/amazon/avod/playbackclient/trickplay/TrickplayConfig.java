/*
 * Exposes two server-side boolean flags under its own namespace through one shared instance:
 * whether trickplay images are fetched at all, and whether they are also fetched over WAN. Both
 * values are created with true as their default.
 */
package com.amazon.avod.playbackclient.trickplay;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Whether seek previews (trickplay images) are fetched, and whether also over a mobile network.
 */
public class TrickplayConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.trickplay";

    private final ConfigurationValue<Boolean> mIsTrickplayEnabled;
    private final ConfigurationValue<Boolean> mIsTrickplayEnabledOverWAN;

    /**
     * The holder class loads only on the first getInstance call, so the instance is created lazily
     * and once, with JVM class initialisation guarding against races.
     */
    private static final class SingletonHolder {
        private static final TrickplayConfig INSTANCE = new TrickplayConfig();
    }

    public static TrickplayConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TrickplayConfig() {
        super(LOCAL_NAMESPACE);
        mIsTrickplayEnabled = newBooleanConfigValue("trickplay_isEnabled", true, ConfigType.SERVER);
        mIsTrickplayEnabledOverWAN = newBooleanConfigValue("trickplay_isEnabledOverWAN", true, ConfigType.SERVER);
    }

    public boolean isTrickplayEnabled() {
        return mIsTrickplayEnabled.getValue();
    }

    public boolean isTrickplayEnabledOverWAN() {
        return mIsTrickplayEnabledOverWAN.getValue();
    }
}
