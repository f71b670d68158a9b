package com.amazon.avod.playbackclient.subtitle;

/**
 * Where the subtitle render presets of the user's preferences come from.
 */
public enum SubtitlePresetSource {
    /** Presets from the video service. */
    AIV_SERVICE,
    /** The device's caption settings. */
    DEVICE;

    /**
     * The source a customer starts with: the service's, under which the player registers the
     * default presets (PlaybackSubtitleFeature: SubtitleRenderPresetsAivFactory over
     * SubtitlePresets.DEFAULT_PRESETS). The presenter holds presets for AIV_SERVICE and DEVICE only.
     */
    public static final SubtitlePresetSource DEFAULT = AIV_SERVICE;
}
