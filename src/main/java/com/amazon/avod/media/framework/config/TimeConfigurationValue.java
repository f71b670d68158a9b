/*
 * Wraps a long configuration value together with its unit: reads turn it into a TimeSpan and
 * writes turn a TimeSpan back into the unit, both by way of nanoseconds.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A span of time held in configuration as a whole number of a given unit.
 */
public class TimeConfigurationValue {
    private final ConfigurationValue<Long> mConfigurationValue;
    private final TimeUnit mTimeUnit;

    public TimeConfigurationValue(@Nonnull final ConfigurationValue<Long> configurationValue,
            @Nonnull final TimeUnit timeUnit) {
        mConfigurationValue = Preconditions.checkNotNull(configurationValue, "configurationValue");
        mTimeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
    }

    @Nonnull
    public TimeSpan getValue() {
        // Example: a stored 5 with SECONDS gives a TimeSpan of 5,000,000,000 ns; toNanos saturates
        // at Long.MAX_VALUE instead of overflowing.
        return new TimeSpan(mTimeUnit.toNanos(mConfigurationValue.getValue()));
    }

    @Nonnull
    public TimeSpan getDefaultValue() {
        return new TimeSpan(mTimeUnit.toNanos(mConfigurationValue.getDefaultValue()));
    }

    public void updateValue(@Nonnull final TimeSpan value) {
        // Writes truncate toward zero in the stored unit: 2.9 s with SECONDS is saved as 2, and a
        // later getValue() returns 2 s.
        mConfigurationValue.updateValue(mTimeUnit.convert(value.getTotalNanoSeconds(), TimeUnit.NANOSECONDS));
    }
}
