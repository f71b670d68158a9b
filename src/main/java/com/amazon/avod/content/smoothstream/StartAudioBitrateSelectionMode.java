package com.amazon.avod.content.smoothstream;

/**
 * How the audio bitrate is chosen when a stream starts: the configured fixed bitrate, the
 * preferred audio format, or from the network history.
 */
public enum StartAudioBitrateSelectionMode {
    FIXED,
    AUDIO_FORMAT_BASED,
    NETWORK_HISTORY_BASED
}
