/*
 * A value object for one Icon of a linear creative, filled by VastInlineLinearParser.parseIcon and
 * exposed only through getters. Attributes keep their parsed forms: sizes as ints (0 when absent),
 * positions as raw strings, and offset and duration as time spans or null.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * An Icon element of a linear creative.
 */
public class VastIcon {
    private final String mProgram;
    private final int mWidth;
    private final int mHeight;
    private final String mXPosition;
    private final String mYPosition;
    /**
     * Null when the Icon had no offset attribute. The same holds for the duration below.
     */
    private final VastTimeSpan mOffset;
    private final VastTimeSpan mDuration;
    /**
     * Non-null for icons built by parseIcon, which throws RESOURCE_MISSING instead of constructing
     * an icon without a resource.
     */
    private final VastResource mResource;
    private final VastIconClicks mIconClicks;
    private final URI mIconViewTracking;

    public VastIcon(final String program, final int width, final int height, final String xPosition, final String yPosition,
            @Nullable final VastTimeSpan offset, @Nullable final VastTimeSpan duration, final VastResource resource,
            @Nullable final VastIconClicks iconClicks, @Nullable final URI iconViewTracking) {
        mProgram = program;
        mWidth = width;
        mHeight = height;
        mXPosition = xPosition;
        mYPosition = yPosition;
        mOffset = offset;
        mDuration = duration;
        mResource = resource;
        mIconClicks = iconClicks;
        mIconViewTracking = iconViewTracking;
    }

    public String getProgram() {
        return mProgram;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returned exactly as written in the attribute, with no parsing, and null when the attribute
     * is absent.
     */
    public String getXPosition() {
        return mXPosition;
    }

    public String getYPosition() {
        return mYPosition;
    }

    @Nullable
    public VastTimeSpan getOffset() {
        return mOffset;
    }

    @Nullable
    public VastTimeSpan getDuration() {
        return mDuration;
    }

    public VastResource getResource() {
        return mResource;
    }

    @Nullable
    public VastIconClicks getIconClicks() {
        return mIconClicks;
    }

    @Nullable
    public URI getIconViewTracking() {
        return mIconViewTracking;
    }
}
