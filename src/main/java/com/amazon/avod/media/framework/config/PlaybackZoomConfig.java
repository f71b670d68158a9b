/*
 * Singleton holding one persistent enum setting, the starting zoom level, which is NATIVE until a
 * value is stored.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.playback.PlaybackZoomLevel;

import javax.annotation.Nonnull;

/**
 * The zoom level that new renderings start with, kept on the device.
 */
public class PlaybackZoomConfig extends MediaConfigBase {
    private static final PlaybackZoomConfig INSTANCE = new PlaybackZoomConfig();

    /**
     * PERSISTENT gives this a ConfigType unlike the server values of the other configs, and the
     * enum class is passed along with the NATIVE default.
     */
    private final ConfigurationValue<PlaybackZoomLevel> mPlaybackZoomLevel =
            newEnumConfigValue("playback_zoomLevel", PlaybackZoomLevel.NATIVE, PlaybackZoomLevel.class, ConfigType.PERSISTENT);

    @Nonnull
    public static PlaybackZoomConfig getInstance() {
        return INSTANCE;
    }

    private PlaybackZoomConfig() {
    }

    @Nonnull
    public PlaybackZoomLevel getPlaybackZoomLevel() {
        return mPlaybackZoomLevel.getValue();
    }
}
