/*
 * Resolves typed configuration values from two string maps: an override map consulted first, and
 * an app load map consulted only when the override has no entry. Subclasses call the protected
 * getters from their constructors, passing a key and a default. Each getter fetches the raw string
 * once, parses it, and returns the default when neither map has the key or the string fails to
 * parse. Parse failures that the getters catch are logged rather than thrown. Graph and pair
 * values are parsed into HeuristicsGraph objects or two-column double arrays.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base config for heuristics configs.
 * Reads typed config values, with added
 * functions for parsing HeuristicsGraphs from string.
 */
class HeuristicsConfigBase {

    private final Map<String, String> mOverriddenValues;
    private final Map<String, String> mAppLoadValues;

    HeuristicsConfigBase(@Nonnull final Map<String, String> overriddenValues,
            @Nonnull final Map<String, String> appLoadValues) {
        mOverriddenValues = Preconditions.checkNotNull(overriddenValues, "overriddenValues");
        mAppLoadValues = Preconditions.checkNotNull(appLoadValues, "appLoadValues");
    }

    /**
     * A key mapped to null in the overrides falls through to the app load map, just like an absent
     * key. An override that is present but unparsable does not fall through: the callers parse the
     * returned string and go straight to their default.
     */
    private @Nullable String getStringConfigValue(final String key) {
        final String value = mOverriddenValues.get(key);
        if (value != null) {
            return value;
        }
        return mAppLoadValues.get(key);
    }

    /**
     * Get a String value, giving precedence to overrides and using the default only if the key
     * could not be found.  If the key is found, we return the corresponding value.
     *
     * @param key key to retrieve from config.
     * @param defaultValue default value to return if the key is not found.
     * @return String value or default.
     */
    protected @Nonnull String getStringConfigValue(final String key, @Nonnull final String defaultValue) {
        // Rejects a null default up front, so the @Nonnull return holds even when both maps lack
        // the key.
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        final String value = getStringConfigValue(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    protected boolean getBooleanConfigValue(final String key, final boolean defaultValue) {
        final String value = getStringConfigValue(key);
        if (value != null) {
            // Boolean.parseBoolean returns true only for "true", ignoring case. Any other present
            // string, such as "yes" or "1", yields false rather than the default.
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    protected int getIntegerConfigValue(final String key, final int defaultValue) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                // Non-integer or out-of-range text, such as "2.5" or "3000000000", throws
                // NumberFormatException and falls back to the default.
                return Integer.parseInt(valueString);
            } catch (final NumberFormatException e) {
                DLog.warnf("Failed to parse %s to int. Using default value %s", valueString, defaultValue);
            }
        }

        return defaultValue;
    }

    protected long getLongConfigValue(final String key, final long defaultValue) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                return Long.parseLong(valueString);
            } catch (final NumberFormatException e) {
                DLog.warnf("Failed to parse %s to long. Using default value %s", valueString, defaultValue);
            }
        }

        return defaultValue;
    }

    protected double getDoubleConfigValue(final String key, final double defaultValue) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                return Double.parseDouble(valueString);
            } catch (final NumberFormatException e) {
                DLog.warnf("Failed to parse %s to double. Using default value %s", valueString, defaultValue);
            }
        }

        return defaultValue;
    }

    protected float getFloatConfigValue(final String key, final float defaultValue) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                // Float.parseFloat trims surrounding whitespace and accepts forms such as "0.5f".
                // Only text it rejects falls back to the default.
                return Float.parseFloat(valueString);
            } catch (final NumberFormatException e) {
                DLog.warnf("Failed to parse %s to float. Using default value %s", valueString, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Only IllegalArgumentException, which includes NumberFormatException, is caught. A parsed
     * graph with no X values is also rejected. In either case a new graph is built from the two
     * default arrays.
     */
    protected HeuristicsGraph getHeuristicsGraphConfigValue(final String key, final double[] defaultXValues,
                                                            final double[] defaultYValues) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                final HeuristicsGraph graph = HeuristicsGraph.parseHeuristicsGraphFromString(valueString);

                if (graph.getXValues().length > 0) {
                    return graph;
                } else {
                    DLog.warnf("Length of parsing result should be positive. Input str: %s. Using default values", valueString);
                }
            } catch (IllegalArgumentException e) {
                DLog.warnf("Failed to parse %s to HeuristicsGraph. Using default values", valueString);
            }
        }

        return new HeuristicsGraph(defaultXValues, defaultYValues);
    }

    protected double[][] getHeuristicsPairConfigValue(final String key, final double[][] defaultValues) {
        final String valueString = getStringConfigValue(key);
        if (valueString != null) {
            try {
                final ObjectMapper mapper = new ObjectMapper();
                final double[][] ret = mapper.readValue(valueString, double[][].class);

                // checkArgument throws IllegalArgumentException, which is caught below. So an
                // empty outer array, or a first row without exactly two entries, returns the
                // defaults. Example: "[[0,1.0],[500,0.8]]" passes and is returned as two rows.
                Preconditions.checkArgument(ret.length > 0, "Incorrect format of input: %s", valueString);
                Preconditions.checkArgument(ret[0].length == 2, "Incorrect format of input: %s", valueString);

                return ret;
            } catch (IllegalArgumentException | IOException e) {
                DLog.warnf("Failed to parse %s to heuristic pair. Using default values. Exception: %s", valueString, e);
            }
        }

        return defaultValues;
    }
}
