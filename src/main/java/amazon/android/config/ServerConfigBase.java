/*
 * Gives configuration classes typed factory methods that each forward to the matching inherited
 * ConfigBase overload with ConfigType.SERVER fixed, so a subclass declares a server-side value by
 * key and default alone. One static helper turns a string-set value into a set of integers and
 * reads the current value on every call. Subclasses build their values through these factories
 * instead of passing a config type themselves.
 */
package amazon.android.config;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * ConfigBase whose values are created with the server-side ConfigType.
 */
public abstract class ServerConfigBase extends ConfigBase {

    /**
     * Takes no arguments, so a subclass needs nothing beyond its own value declarations;
     * ConfigBase is given null.
     */
    protected ServerConfigBase() {
        super(null);
    }

    @Nonnull
    protected final ConfigurationValue<String> newStringConfigValue(@Nonnull final String key,
        @Nullable final String defaultValue) {
        return newStringConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    @Nonnull
    protected final ConfigurationValue<Integer> newIntConfigValue(@Nonnull final String key, final int defaultValue) {
        return newIntConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    @Nonnull
    protected final ConfigurationValue<Long> newLongConfigValue(@Nonnull final String key, final long defaultValue) {
        return newLongConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    @Nonnull
    protected final ConfigurationValue<Float> newFloatConfigValue(@Nonnull final String key, final float defaultValue) {
        return newFloatConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    @Nonnull
    protected final ConfigurationValue<Boolean> newBooleanConfigValue(@Nonnull final String key, final boolean defaultValue) {
        return newBooleanConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    /**
     * Uses the same forwarding as the others, with defaultValue and separator passed through
     * unchanged; the list variant below differs only in the collection type it returns.
     */
    @Nonnull
    protected final ConfigurationValue<Set<String>> newStringSetConfigValue(@Nonnull final String key,
                                                                  @Nullable final String defaultValue,
                                                                  @Nullable final String separator) {
        return newStringSetConfigValue(key, defaultValue, separator, ConfigType.SERVER);
    }

    @Nonnull
    protected final ConfigurationValue<List<String>> newStringListConfigValue(@Nonnull final String key,
                                                                              @Nullable final String defaultValue,
                                                                              @Nullable final String separator) {
        return newStringListConfigValue(key, defaultValue, separator, ConfigType.SERVER);
    }

    @Nonnull
    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(@Nonnull final String key,
            @Nullable final T defaultValue, @Nonnull final Class<T> valueClass) {
        return newEnumConfigValue(key, defaultValue, valueClass, ConfigType.SERVER);
    }

    /**
     * The deprecation suppression covers warnings raised inside this method body.
     */
    @Deprecated
    @SuppressWarnings("deprecation") @Nonnull
    protected final ConfigurationValue<JSONObject> newJSONObjectConfigValue(@Nonnull final String key, @Nullable final JSONObject defaultValue) {
        return newJSONObjectConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    @Nonnull
    protected final <T> ConfigurationValue<T> newJacksonJsonConfigValue(@Nonnull final String key,
                                                                        @Nullable final T defaultValue,
                                                                        @Nonnull final JacksonJsonParser<T> parser) {
        // The forwarded argument order differs from this method's parameters: the config type goes
        // before the parser.
        return newJacksonJsonConfigValue(key, defaultValue, ConfigType.SERVER, parser);
    }

    /**
     * @return the numbers of a string-set value; entries that are no number are logged and left out.
     */
    @Nonnull
    protected static ImmutableSet<Integer> createIntegerSetFromConfigurationValueStringSet(
            @Nonnull final ConfigurationValue<Set<String>> configurationValue) {
        // The builder keeps insertion order and drops duplicates, so entries "5", " 5" and "05"
        // all end up as a single 5.
        final ImmutableSet.Builder<Integer> integers = ImmutableSet.builder();
        // getValue() is read once per call, so the result reflects the stored value at call time
        // and is never cached here.
        for (final String entry : configurationValue.getValue()) {
            try {
                // Trimming lets an entry like " 7" parse. Overflow such as "3000000000" or an
                // empty entry throws NumberFormatException. For example, {" 7", "x", "9"} yields
                // {7, 9} with one warning for "x".
                integers.add(Integer.parseInt(entry.trim()));
            } catch (final NumberFormatException e) {
                // A bad entry is only logged and the loop goes on, so a wholly invalid value
                // yields an empty set instead of an error.
                DLog.warnf("Config %s: %s is not a number", configurationValue.getKey(), entry);
            }
        }
        return integers.build();
    }
}
