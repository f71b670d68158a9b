/*
 * Process-wide singleton of eight boolean live time-shift switches. Four give the defaults for
 * player control, play/pause, seek back and seek forward. The other four, one per control, are the
 * override keys. All default to true, and each getter asks its ConfigurationValue again on every
 * call.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Time-shift (player control) settings of live playback: the defaults used when the playback
 * resources carry no time-shift policy, and the keys that let the policy take effect at all.
 */
public class TimeShiftPolicyConfig extends MediaConfigBase {
    private static final TimeShiftPolicyConfig INSTANCE = new TimeShiftPolicyConfig();

    /**
     * With no server value each default is true, so every control starts out enabled.
     */
    private final ConfigurationValue<Boolean> mIsPlayerControlEnabled =
            newBooleanConfigValue("timeShift_isPlayerControlEnabled", true);
    private final ConfigurationValue<Boolean> mIsPlayPauseEnabled =
            newBooleanConfigValue("timeShift_isPlayPauseEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekBackwardEnabled =
            newBooleanConfigValue("timeShift_isSeekBackwardEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekForwardEnabled =
            newBooleanConfigValue("timeShift_isSeekForwardEnabled", true);
    /**
     * The override keys pair one-to-one with the four defaults above, in the same order, and are
     * also true unless the server sets them.
     */
    private final ConfigurationValue<Boolean> mIsPlayerControlOverrideKeyEnabled =
            newBooleanConfigValue("timeShift_isPlayerControlOverrideKeyEnabled", true);
    private final ConfigurationValue<Boolean> mIsPlayPauseOverrideKeyEnabled =
            newBooleanConfigValue("timeShift_isPlayPauseOverrideKeyEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekBackwardOverrideKeyEnabled =
            newBooleanConfigValue("timeShift_isSeekBackwardOverrideKeyEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekForwardOverrideKeyEnabled =
            newBooleanConfigValue("timeShift_isSeekForwardOverrideKeyEnabled", true);

    @Nonnull
    public static TimeShiftPolicyConfig getInstance() {
        return INSTANCE;
    }

    private TimeShiftPolicyConfig() {
    }

    /**
     * Nothing is cached; each call reads the ConfigurationValue again.
     */
    public boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled.getValue();
    }

    public boolean isPlayPauseEnabled() {
        return mIsPlayPauseEnabled.getValue();
    }

    public boolean isSeekBackwardEnabled() {
        return mIsSeekBackwardEnabled.getValue();
    }

    public boolean isSeekForwardEnabled() {
        return mIsSeekForwardEnabled.getValue();
    }

    /**
     * Like the defaults, each override-key getter reads its value fresh on every call.
     */
    public boolean isPlayerControlOverrideKeyEnabled() {
        return mIsPlayerControlOverrideKeyEnabled.getValue();
    }

    public boolean isPlayPauseOverrideKeyEnabled() {
        return mIsPlayPauseOverrideKeyEnabled.getValue();
    }

    public boolean isSeekBackwardOverrideKeyEnabled() {
        return mIsSeekBackwardOverrideKeyEnabled.getValue();
    }

    public boolean isSeekForwardOverrideKeyEnabled() {
        return mIsSeekForwardOverrideKeyEnabled.getValue();
    }
}
