package com.amazon.avod.content.smoothstream.manifest;

/**
 * Enum for the various types of streams.
 */
public enum StreamType {
    UNSUPPORTED,
    AUDIO,
    VIDEO,
    SUBTITLES;

    /**
     * return a {@link StreamType} instance based on a parsed String equivalent of this type.
     *
     * @param type the type as a String.
     */
    public static StreamType fromString(final String type) {
        // Matching trims whitespace and ignores case, so " video " gives VIDEO. A null type throws
        // NullPointerException.
        for (StreamType streamType : StreamType.values()) {
            if (type.trim().equalsIgnoreCase(streamType.toString())) {
                return streamType;
            }
        }
        return UNSUPPORTED;
    }
}
