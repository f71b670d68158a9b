package com.amazon.avod.playbackclient.subtitle;

/**
 * Where the subtitle render presets of the user's preferences come from.
 */
public enum SubtitlePresetSource {
    /** The app's own presets. */
    DEFAULT,
    /** Presets from the video service. */
    AIV_SERVICE,
    /** The device's caption settings. */
    DEVICE
}
