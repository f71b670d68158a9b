package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Defines persisted named aliases for the various quality options.
 *
 */
public enum MediaQuality implements MetricParameter {
    /**
     * The integer values do not follow quality order, and getIntValue and getOptionFromInt
     * exchange them. Changing one makes a stored value resolve to a different setting.
     */
    HIGHEST(4, "Unrestricted"),
    HIGH(1, "Best"),
    MEDIUM(3, "Better"),
    LOW(2, "Good"),
    LOWEST(5, "DataSaver");
    private final int mValue;
    private final String mMetricName;
    
    /**
     * @param value the value of the quality setting
     * @param metricName the name of the quality setting to be used in the metric. Must be unique to this quality setting.
     */
    private MediaQuality(final int value, @Nonnull final String metricName) {
        mValue = value;
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }
    
    @Override
    @Nonnull
    public String toReportableString() {
        return mMetricName;
    }

    /**
     * @return the integer representation of the provided quality
     */
    public static int getIntValue(final MediaQuality quality) {
        // A null quality throws NullPointerException.
        return quality.mValue;
    }
    /**
     * @param intValue the integer value of a quality setting
     * @return Quality representation of the provided intValue, or LOW as a fallback if the intValue does
     *         not correspond to any quality setting.
     */
    @SuppressWarnings("PMD.EnumComparison")
    public static MediaQuality getOptionFromInt(final int intValue) {
        // Any value with no match, such as 0 or 6, falls back to LOW.
        MediaQuality option = LOW;
        for (MediaQuality quality : values()) {
            if (quality.mValue == intValue) {
                option = quality;
                break;
            }
        }
        return option;
    }
    
    
}
