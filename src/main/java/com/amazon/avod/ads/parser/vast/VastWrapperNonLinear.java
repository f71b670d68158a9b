/*
 * Holds a non-linear creative's size, expanded size, scaling flags, minimum suggested duration and
 * click-tracking URIs, as given to the constructor. VastInlineNonLinear extends it with a resource
 * and a click-through.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A NonLinear element of a Wrapper ad: its attributes and click tracking.
 */
public class VastWrapperNonLinear {
    /**
     * Sizes and flags are boxed so that null can stand for an attribute that was not given,
     * distinct from 0 or false.
     */
    private final Integer mWidth;
    private final Integer mHeight;
    private final Integer mExpandedWidth;
    private final Integer mExpandedHeight;
    private final Boolean mScalable;
    private final Boolean mMaintainAspectRatio;
    private final VastTimeSpan mMinSuggestedDuration;
    private final List<URI> mNonLinearClickTracking;

    public VastWrapperNonLinear(@Nullable final Integer width, @Nullable final Integer height,
            @Nullable final Integer expandedWidth, @Nullable final Integer expandedHeight,
            @Nullable final Boolean scalable, @Nullable final Boolean maintainAspectRatio,
            @Nullable final VastTimeSpan minSuggestedDuration, @Nonnull final List<URI> nonLinearClickTracking) {
        // Nothing is checked or defaulted: nullable values stay null, and the click-tracking list
        // is kept as it was passed.
        mWidth = width;
        mHeight = height;
        mExpandedWidth = expandedWidth;
        mExpandedHeight = expandedHeight;
        mScalable = scalable;
        mMaintainAspectRatio = maintainAspectRatio;
        mMinSuggestedDuration = minSuggestedDuration;
        mNonLinearClickTracking = nonLinearClickTracking;
    }

    @Nullable
    public Integer getWidth() {
        return mWidth;
    }

    @Nullable
    public Integer getHeight() {
        return mHeight;
    }

    @Nullable
    public Integer getExpandedWidth() {
        return mExpandedWidth;
    }

    @Nullable
    public Integer getExpandedHeight() {
        return mExpandedHeight;
    }

    /**
     * Unboxing a null Boolean from this getter or the next one into a boolean throws
     * NullPointerException, so callers test for null first.
     */
    @Nullable
    public Boolean isScalable() {
        return mScalable;
    }

    @Nullable
    public Boolean isMaintainAspectRatio() {
        return mMaintainAspectRatio;
    }

    @Nullable
    public VastTimeSpan getMinSuggestedDuration() {
        return mMinSuggestedDuration;
    }

    @Nonnull
    public List<URI> getNonLinearClickTracking() {
        return mNonLinearClickTracking;
    }
}
