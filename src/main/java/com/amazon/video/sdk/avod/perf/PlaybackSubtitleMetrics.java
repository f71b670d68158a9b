/*
 * Holds fixed performance markers for the subtitle download task and data loading, along with
 * string keys that name how subtitles were turned on or off and a missing-font error. All members
 * are public static final constants, so the class is only read and holds no state.
 */
package com.amazon.video.sdk.avod.perf;

import com.amazon.avod.perf.Marker;

/**
 * Markers and keys related to Player subtitle download, start scenarios and errors.
 */
public class PlaybackSubtitleMetrics {
    /**
     * The begin and end markers bracket one subtitle download task.
     */
    public static final Marker BEGIN_SUBTITLE_DOWNLOAD_TASK = new Marker("BEGIN_SUBTITLE_DOWNLOAD_TASK");
    public static final Marker END_SUBTITLE_DOWNLOAD_TASK = new Marker("END_SUBTITLE_DOWNLOAD_TASK");
    public static final Marker SUBTITLE_DATA_LOADED = new Marker("SUBTITLE_DATA_LOADED");

    /** Subtitle start scenarios */
    public static final String SUBTITLE_ON_BY_MEDIA_COMMAND = "Subtitle-Enabled-By-MediaCommand";
    public static final String SUBTITLE_OFF_BY_MEDIA_COMMAND = "Subtitle-Disabled-By-MediaCommand";
    /**
     * The two "Enabled-Presets" keys tell apart presets that come from the service and presets
     * that come from the device.
     */
    public static final String SUBTITLE_ON_PRESETS_SOURCE_AIV_SERVICE = "Subtitle-Enabled-Presets-AIVService";
    public static final String SUBTITLE_ON_PRESETS_SOURCE_DEVICE = "Subtitle-Enabled-Presets-Device";
    public static final String SUBTITLE_OFF_PRESETS = "Subtitle-Disabled";

    /** Subtitle error codes */
    public static final String SUBTITLE_FONT_MISSING = "Subtitle-MissingFont";
}
