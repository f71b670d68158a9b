package com.amazon.avod.content.smoothstream;

/**
 * How the audio bitrate is chosen when a stream starts: the configured fixed bitrate, or from the
 * network history.
 */
public enum StartAudioBitrateSelectionMode {
    FIXED_BITRATE,
    NETWORK_HISTORY_BASED
}
