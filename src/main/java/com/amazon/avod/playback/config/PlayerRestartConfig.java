package com.amazon.avod.playback.config;

/**
 * MPL's restart configuration class to contain server pushed configs.
 */
public class PlayerRestartConfig extends amazon.android.config.ServerConfigBase {
    private final amazon.android.config.ConfigurationValue<Boolean> mIsUTCBasedLiveRestartEnabled;
    private final amazon.android.config.ConfigurationValue<Boolean> mIsPlayerRestartPmetReportingPivotsEnabled;

    /**
     * Get the instance of this config class.
     */
    public static PlayerRestartConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Both features default to true, so each stays on unless the server config turns it off.
     */
    private PlayerRestartConfig() {
        mIsUTCBasedLiveRestartEnabled = newBooleanConfigValue("player_utcBasedRestart", true);
        mIsPlayerRestartPmetReportingPivotsEnabled = newBooleanConfigValue("playback_playerRestartPmetReportingPivotsEnabled", true);
    }

    /**
     * @return Feature configuration that controls if UTC-based live restart is enabled.
     */
    public boolean isUTCBasedRestartEnabled() {
        return mIsUTCBasedLiveRestartEnabled.getValue();
    }

    /**
     * @return Feature configuration that controls if Player Restart Reporting Pivots feature is enabled.
     */
    public boolean isPlayerRestartPmetReportingPivotsEnabled() {
        return mIsPlayerRestartPmetReportingPivotsEnabled.getValue();
    }

    private static final class SingletonHolder {

        private static final PlayerRestartConfig INSTANCE = new PlayerRestartConfig();

    }
}
