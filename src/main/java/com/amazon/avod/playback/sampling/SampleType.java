package com.amazon.avod.playback.sampling;

/**
 * The kind of media a sample carries.
 */
public enum SampleType {
    AUDIO_SAMPLE,
    VIDEO_SAMPLE,
    SUBTITLE_SAMPLE
}
