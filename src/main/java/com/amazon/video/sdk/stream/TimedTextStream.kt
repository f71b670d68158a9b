package com.amazon.video.sdk.stream

/**
 * Contains the metadata for a single timed text stream
 */
public interface TimedTextStream : Stream {
    /** language code */
    public val language: String
    /**
     * Both type and subtype may be null; callers must handle either missing.
     */
    public val type: TimedTextType?
    public val subtype: TimedTextSubtype?
    /**
     * contains matching info to determine if this is the same stream
     */
    public val matcher: TimedTextStreamMatcher
}
