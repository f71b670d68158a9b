/*
 * Holds three long values for live playback timing: event duration, start time and look-back
 * duration. Each is registered in the constructor with -1 as its second argument, and each is read
 * back by a matching getter on every call.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * A utility to control playback for internal use.
 */
public class PlaybackDebugOverride extends MediaConfigBase {
    private final amazon.android.config.ConfigurationValue<Long> mLiveEventDurationMillis;
    private final amazon.android.config.ConfigurationValue<Long> mLiveStartTimeMillis;
    private final amazon.android.config.ConfigurationValue<Long> mLiveEventLookBackDurationMilliss;

    public static PlaybackDebugOverride getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Built lazily by class initialization on the first getInstance call. The public constructor
     * can also create separate instances, each registering its own values.
     */
    private static class Holder {
        private static final PlaybackDebugOverride INSTANCE = new PlaybackDebugOverride();
    }

    public PlaybackDebugOverride() {
        mLiveEventDurationMillis = newLongConfigValue("playback_liveEventDurationMillis", -1);
        mLiveStartTimeMillis = newLongConfigValue("playback_liveEventStartTimeMillis", -1);
        mLiveEventLookBackDurationMilliss = newLongConfigValue("playback_liveEventLookBackDurationMillis", -1);
    }
    
    public long getLiveEventDurationMillis() {
        return mLiveEventDurationMillis.getValue();
    }

    public long getLiveEventStartTimeMillis() {
        return mLiveStartTimeMillis.getValue();
    }

    public long getLiveEventLookBackDurationMillis() {
        return mLiveEventLookBackDurationMilliss.getValue();
    }
}
