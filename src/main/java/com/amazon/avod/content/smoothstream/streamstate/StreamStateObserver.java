package com.amazon.avod.content.smoothstream.streamstate;

/**
 * Told when a stream's state changes.
 */
public interface StreamStateObserver {
    /**
     * Fragments were added, removed or asked for.
     */
    void onStreamStateChanged();

    /**
     * The read position jumped (a seek).
     */
    void onStreamPositionChanged();
}
