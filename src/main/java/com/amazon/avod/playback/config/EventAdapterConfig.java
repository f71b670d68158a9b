/*
 * Exposes two boolean switches that tell callers whether to jitter the close-player signal and the
 * static manifest end. Each is registered once through the base class when the lazily built
 * singleton is constructed, and each getter reads the current value on every call.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.media.framework.config.MediaConfigBase;

public class EventAdapterConfig extends MediaConfigBase {

    private final amazon.android.config.ConfigurationValue<Boolean> mShouldJitterClosePlayerSignal;
    private final amazon.android.config.ConfigurationValue<Boolean> mShouldJitterStaticManifestEnd;

    /**
     * The holder class is initialized on first access here, so the constructor runs once, on the
     * first call.
     */
    public static final EventAdapterConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    private EventAdapterConfig() {
        mShouldJitterClosePlayerSignal = newBooleanConfigValue("live_shouldJitterClosePlayerSignal", false);
        mShouldJitterStaticManifestEnd = newBooleanConfigValue("live_shouldJitterStaticManifestEnd", false);
    }
    
    /**
     * @return true if close player signal should be jittered. false otherwise.
     */
    public boolean shouldJitterClosePlayerSignal() {
        return mShouldJitterClosePlayerSignal.getValue();
    }
    
    /**
     * @return true if static manifest end should be jittered. false otherwise.
     */
    public boolean shouldJitterStaticManifestEnd() {
        return mShouldJitterStaticManifestEnd.getValue();
    }

    private static final class SingletonHolder {

        private static final EventAdapterConfig INSTANCE = new EventAdapterConfig();

    }
}
