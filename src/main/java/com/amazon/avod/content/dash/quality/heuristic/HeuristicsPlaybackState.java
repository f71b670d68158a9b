package com.amazon.avod.content.dash.quality.heuristic;

/**
 * The playback states the player tells the native heuristics about; {@link #getValue()} is the
 * code the native side is given.
 */
public enum HeuristicsPlaybackState {
    NotPlaying(0),
    Playing(1),
    Buffering(2),
    Seeking(3);

    private final int mValue;

    HeuristicsPlaybackState(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
