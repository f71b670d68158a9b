package com.amazon.avod.playback.sampling;

/**
 * Outcome of reading the next sample of a stream.
 */
public enum SampleReadResult {
    SAMPLE_READY,
    WAITING_FOR_IO,
    NO_MORE_DATA,
    NO_STREAM_AVAILABLE
}
