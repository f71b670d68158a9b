package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Defines how to handle various streams (for example, audio and video) navigated by the
 * {@link com.amazon.avod.content.dash.quality.heuristic.engine.HeuristicsDownloader}.
 */
public enum StreamBehavior {
    /** With this behavior, all related streams of one type (for example, all video streams)
     * are treated as jointly as one stream and balancing of the resources is simultaneously
     * across all related stream. If want to have separate behavior within the same media type every stream should have
     * unique type. */
    DEFAULT(0),

    /** With this behavior, we modify our download to sync audio and video and prefetch audio track */
    DUAL_REQUEST(1);

    /**
     * This int is what Heuristics.setStreamIndex receives as the stream behavior.
     */
    private final int mValue;

    /**
     * Convert an integer value to StreamBehavior.
     * @param value Integer value representing StreamBehavior type.
     * @return StreamBehavior.
     * @throws IllegalArgumentException Unknown value.
     */
    static public StreamBehavior valueOf(int value) {
        // Matches on the stored int value, not on the ordinal. This overloads the built-in
        // valueOf(String).
        for (final StreamBehavior type : StreamBehavior.values()) {
            if (type.mValue == value) {
                return type;
            }
        }

        // Only 0 and 1 are accepted.
        throw new IllegalArgumentException(
            String.format("There is no stream behavior with value %s", value));
    }

    StreamBehavior(final int value) {
        mValue = value;
    }

    /**
     * Gets the stream behavior type value.
     * @return The stream behavior value.
     */
    public int getValue() {
        return mValue;
    }
}
