package com.amazon.avod.media.playback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The kinds of content a player is asked to play.
 */
public enum ContentType {
    Feature,
    Trailer,
    LiveStreaming,
    External;

    public static boolean isLive(@Nullable final ContentType contentType) {
        return contentType == LiveStreaming;
    }

    /**
     * @return the constant with the given name; an unknown or missing name gives Feature.
     */
    @Nonnull
    public static ContentType fromString(@Nullable final String name) {
        for (final ContentType contentType : values()) {
            if (contentType.name().equalsIgnoreCase(name)) {
                return contentType;
            }
        }
        return Feature;
    }
}
