package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.smoothstream.manifest.StreamType;

/**
 * The stream types as the heuristics engine numbers them, answered through
 * {@link HeuristicsCallbacks#streamType(int)}.
 */
public enum HeuristicsStreamType {
    VIDEO(0),
    AUDIO(1),
    SUBTITLES(2);

    private final int mValue;

    HeuristicsStreamType(final int value) {
        mValue = value;
    }

    /**
     * Convert a manifest stream type to the heuristics stream type.
     * @param streamType Stream type of the manifest.
     * @return HeuristicsStreamType.
     * @throws IllegalArgumentException The stream type has no heuristics counterpart.
     */
    public static HeuristicsStreamType fromStreamType(final StreamType streamType) {
        switch (streamType) {
            case VIDEO:
                return VIDEO;
            case AUDIO:
                return AUDIO;
            case SUBTITLES:
                return SUBTITLES;
            default:
                throw new IllegalArgumentException(
                        String.format("There is no heuristics stream type for %s", streamType));
        }
    }

    /**
     * Gets the stream type value.
     * @return The stream type value.
     */
    public int getValue() {
        return mValue;
    }
}
