package com.amazon.avod.content.smoothstream.quality;

/**
 * The state of a stream as seen by its bitrate selector.
 */
public enum StreamingState {
    /** Fragments are fetched one after another from the play position. */
    STEADY,
    /** The play position jumped; bandwidth history no longer fits the next fragments. */
    SEEKING
}
