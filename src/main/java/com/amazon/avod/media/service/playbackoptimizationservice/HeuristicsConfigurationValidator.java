/*
 * Checks that a flat settings map holds callback_delayMillis as a decimal long between one minute
 * and 48 hours, both bounds included; every failure is an InvalidConfigurationException.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.TimeSpan;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides helper methods to perform common validations on heuristics configuration values.
 */
class HeuristicsConfigurationValidator {
    /**
     * 48 hours is 172,800,000 ms and one minute is 60,000 ms.
     */
    private static final long MAX_DELAY_TIME_MILLIS = TimeSpan.fromHours(48).getTotalMilliseconds();
    private static final long MIN_DELAY_TIME_MILLIS = TimeSpan.fromMinutes(1).getTotalMilliseconds();

    static void validateLongInRange(final long input, final long minValue, final long maxValue)
            throws InvalidConfigurationException
    {
        // Both bounds are inclusive: 60000 passes, while 59999 fails with '59999 is not in range
        // 60000-172800000'.
        if (input > maxValue || input < minValue) {
            throw new InvalidConfigurationException(String.format("%s is not in range %s-%s", input, minValue, maxValue));
        }
    }

    static long getLongValue(@Nonnull final Map<String, String> configuration, @Nonnull final String key)
            throws InvalidConfigurationException
    {
        // A missing key and a non-numeric value both become InvalidConfigurationException, so
        // callers handle one exception type; '5s' fails here, while '-5' parses and is left to the
        // range check.
        final String valueStr = configuration.get(key);
        if (valueStr == null) {
            throw new InvalidConfigurationException(String.format("Key %s not found", key));
        }
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            throw new InvalidConfigurationException(String.format("%s is not a long number", valueStr));
        }
    }

    public void validate(@Nonnull final Map<String, String> configuration)
            throws InvalidConfigurationException
    {
        if (configuration == null) {
            throw new InvalidConfigurationException("configuration input is null!");
        }
        final long delayMs = getLongValue(configuration, "callback_delayMillis");
        validateLongInRange(delayMs, MIN_DELAY_TIME_MILLIS, MAX_DELAY_TIME_MILLIS);
    }
}
