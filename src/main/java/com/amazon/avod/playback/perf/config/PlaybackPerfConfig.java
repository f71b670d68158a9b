/*
 * Holds a single boolean setting behind a lazily created singleton. The holder class builds the
 * one instance on the first getInstance call, and the JVM's class initialization makes that
 * creation happen once even across threads. The flag is a server-type boolean config value that
 * defaults to false and is read through getValue on every isPlaybackPerfEnabled call.
 */
package com.amazon.avod.playback.perf.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Whether the playback performance markers (time to first frame and the like) are logged.
 */
public final class PlaybackPerfConfig extends ConfigBase {
    private final ConfigurationValue<Boolean> mIsPlaybackPerfEnabled;

    private static final class SingletonHolder {
        private static final PlaybackPerfConfig INSTANCE = new PlaybackPerfConfig();
    }

    @Nonnull
    public static PlaybackPerfConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PlaybackPerfConfig() {
        super("PlaybackPerfConfig");
        mIsPlaybackPerfEnabled = newBooleanConfigValue("playback_isPlaybackPerfEnabled", false, ConfigType.SERVER);
    }

    public boolean isPlaybackPerfEnabled() {
        return mIsPlaybackPerfEnabled.getValue();
    }
}
