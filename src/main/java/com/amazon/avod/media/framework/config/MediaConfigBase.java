/*
 * Adds factory methods that subclasses call from their field initializers. A time span is stored
 * as a long in a chosen unit and wrapped in a TimeConfigurationValue. String lists and sets use
 * ';' between entries. Defaults are passed as separate strings and joined here, so they take the
 * same delimited form as a server value.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base of the media framework's server-driven configurations: adds times and semicolon delimited
 * lists and sets.
 */
public abstract class MediaConfigBase extends ServerConfigBase {
    private static final String DELIMITER = ";";

    @Nonnull
    protected final TimeConfigurationValue newTimeConfigurationValue(@Nonnull final String key,
            @Nonnull final TimeSpan defaultValue, @Nonnull final TimeUnit timeUnit) {
        // TimeUnit.convert truncates toward zero: a 1500 ms default with SECONDS is stored as 1,
        // so the unit should divide the default evenly.
        final long defaultInUnit = timeUnit.convert(defaultValue.getTotalNanoSeconds(), TimeUnit.NANOSECONDS);
        return new TimeConfigurationValue(newLongConfigValue(key, defaultInUnit), timeUnit);
    }

    @Nonnull
    protected final TimeConfigurationValue newTimeConfigurationValue(@Nonnull final String key,
            @Nonnull final TimeSpan defaultValue, @Nonnull final TimeUnit timeUnit, @Nonnull final ConfigType configType) {
        // Same conversion as above, but the long value is created with the given ConfigType, such
        // as PERSISTENT.
        final long defaultInUnit = timeUnit.convert(defaultValue.getTotalNanoSeconds(), TimeUnit.NANOSECONDS);
        return new TimeConfigurationValue(newLongConfigValue(key, defaultInUnit, configType), timeUnit);
    }

    @Nonnull
    protected final ConfigurationValue<List<String>> newSemicolonDelimitedStringListConfigurationValue(
            @Nonnull final String key, @Nonnull final String... defaultsWithoutDelimiters) {
        // Defaults "a" and "b" are joined as "a;b", the same form a server value takes for this
        // key.
        return newStringListConfigValue(key, Joiner.on(DELIMITER).join(defaultsWithoutDelimiters), DELIMITER);
    }

    @Nonnull
    protected final ConfigurationValue<Set<String>> newSemicolonDelimitedStringSetConfigurationValue(
            @Nonnull final String key, @Nonnull final String... defaultsWithoutDelimiters) {
        // Set variant of the list factory, with the same joining of defaults.
        return newStringSetConfigValue(key, Joiner.on(DELIMITER).join(defaultsWithoutDelimiters), DELIMITER);
    }
}
