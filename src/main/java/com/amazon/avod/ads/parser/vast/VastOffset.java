package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An offset as written in VAST/VMAP: "start", "end", "n%" or a time (HH:MM:SS[.mmm]).
 */
public class VastOffset {
    private final VastOffsetType mType;
    private final VastTimeSpan mTimeSpan;
    private final float mPercentage;

    private VastOffset(@Nonnull final VastOffsetType type, @Nullable final VastTimeSpan timeSpan, final float percentage) {
        mType = type;
        mTimeSpan = timeSpan;
        mPercentage = percentage;
    }

    @Nonnull
    public static VastOffset createVastOffset(@Nonnull final VastTimeSpan timeSpan) {
        return new VastOffset(VastOffsetType.TIME, Preconditions.checkNotNull(timeSpan, "timeSpan"), 0);
    }

    /**
     * Parses an offset attribute. A value that is none of the forms throws IllegalArgumentException.
     */
    @Nonnull
    public static VastOffset parseXmlString(@Nonnull final String value) {
        final String trimmed = Preconditions.checkNotNull(value, "value").trim();
        if ("start".equalsIgnoreCase(trimmed)) {
            return new VastOffset(VastOffsetType.START, null, 0);
        }
        if ("end".equalsIgnoreCase(trimmed)) {
            return new VastOffset(VastOffsetType.END, null, 0);
        }
        if (trimmed.endsWith("%")) {
            final float percent = Float.parseFloat(trimmed.substring(0, trimmed.length() - 1).trim());
            return new VastOffset(VastOffsetType.PERCENTAGE, null, percent / 100f);
        }
        return createVastOffset(VastTimeSpan.parseXmlTime(trimmed));
    }

    @Nonnull
    public VastOffsetType getOffsetType() {
        return mType;
    }

    /**
     * @return the time for a TIME offset, else null.
     */
    @Nullable
    public VastTimeSpan getTimeSpan() {
        return mTimeSpan;
    }

    /**
     * @return the fraction (0.25 for "25%") for a PERCENTAGE offset.
     */
    public float getPercentage() {
        return mPercentage;
    }

    @Override
    public String toString() {
        switch (mType) {
            case TIME: return mTimeSpan.toString();
            case PERCENTAGE: return (mPercentage * 100) + "%";
            default: return mType.name().toLowerCase();
        }
    }
}
