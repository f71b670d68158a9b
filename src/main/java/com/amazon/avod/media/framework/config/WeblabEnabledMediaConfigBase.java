package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.Weblab;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Represent configs that may have weblabs.
 *
 *  NOTE:
 *  This class always checks a config value in the following order:
 *  1. If the weblab specific key (experimentName#treatment#key) has a configuration,
 *     return the value that is driven by the weblab.
 *  2. Otherwise, return the value that is driven by the plain key.
 */
public abstract class WeblabEnabledMediaConfigBase extends MediaConfigBase {
    /**
     * Used whenever the constructor gets null, so getWeblabKey always has an experiment name and
     * treatment to build the "name#treatment#key" form from.
     */
    private static final Experiment DUMMY_EXPERIMENT = new Weblab("DUMMY", Experiment.State.UNSYNCED, "C", Optional.<Long>absent());
    private final Experiment mExperiment;
    /**
     * Guards getOrCreateConfigValue so that looking up a key and creating it happen as one step.
     * Without it, two threads asking for the same new key could both see null and each create a
     * config value.
     */
    private final Object mMutex;

    /**
     *  Internal constructor.
     */
    protected WeblabEnabledMediaConfigBase(@Nullable final Experiment experiment) {
        // if experiment is null, use DUMMY_EXPERIMENT.
        mExperiment = (experiment == null) ? DUMMY_EXPERIMENT : experiment;
        // The lock is per instance, so separate config objects never wait on each other.
        mMutex = new Object();
    }

    /**
     *  Returns an integer as an 'int'.
     *  @param key - key in the experiment.
     *  @param defaultValue - default value. The class never returns null.
     *  @return int value.
     *
     *  NOTE: if the weblab version of the key has a configuration, its value is used
     *  and the plain config is ignored.
     */
    protected int getInteger(final @Nonnull String key, final @Nonnull Integer defaultValue) {
        return getValue(key, defaultValue, Integer.class).intValue();
    }

    /**
     *  Returns a float as a 'float'.
     *  @param key - key in the experiment.
     *  @param defaultValue - default value. This class never returns null.
     *  @return float value.
     *
     *  NOTE: if the weblab version of the key has a configuration, its value is used
     *  and the plain config is ignored.
     */
    protected float getFloat(final @Nonnull String key, final @Nonnull Float defaultValue) {
        return getValue(key, defaultValue, Float.class).floatValue();
    }

    /**
     *  Returns a string as a 'String'.
     *  @param key - key in the experiment.
     *  @param defaultValue - default value. This class never returns null.
     *  @return string value.
     *
     *  NOTE: if the weblab version of the key has a configuration, its value is used
     *  and the plain config is ignored.
     */
    protected String getString(final @Nonnull String key, final @Nonnull String defaultValue) {
        return getValue(key, defaultValue, String.class);
    }

    /**
     *  Returns a string representation of an array as a 'List&lt;String&gt;'.
     *  @param key - key in the experiment.
     *  @param defaultValue - default value. This class never returns null.
     *  @return string value.
     *
     *  NOTE: if the weblab version of the key has a configuration, its value is used
     *  and the plain config is ignored.
     *
     */
    protected List<String> getStringList(final @Nonnull String key, final @Nonnull List<String> defaultValue) {
        // List.class is raw, so element types are not checked. Any existing List value passes the
        // isAssignableFrom test in getOrCreateConfigValue.
        return getValue(key, defaultValue, List.class);
    }

    /**
     *  Converts a list of String to double array. If a string cannot be converted
     *  to double, then skip it (eating the exception), but a 0 will be added to its
     *  relevant position in returning array.
     *  @param stringList - string array to convert.
     *  @return double array of stringList's count. If a string has converting error
     *          it'll add 0 in the output index.
     */
    protected static double[] convertToDoubleArray(final List<String> stringList) {
        // The result always has the input's length, and an empty list gives an empty array.
        final double[] double_array = new double[stringList.size()];
        int index = 0;
        for (final String value : stringList) {
            // An unparsable entry keeps 0, so result[i] always lines up with entry i. For example,
            // ["1.5", "x", "2"] gives [1.5, 0.0, 2.0]. A null entry makes parseDouble throw
            // NullPointerException, which this catch does not handle.
            double result = 0;
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException formatException) {
                // use 0 as the default return value, and log the error here.
                DLog.exceptionf(formatException, "Invalid format for parsing double of %s", value);
            }

            double_array[index++] = result;
        }
        return double_array;
    }

    /**
     *  A generic type to store the value as T type defined by the calling subclass.
     *
     *  @param <T> the subclass should decide the type.
     *  @param key key string
     *  @param defaultValue specify the default value with T type returned by the subclass
     *  @param clazz The {@code Class} object of {@code defaultValue}.
     *  @return the config value of type T
     */
    <T> T getValue(final @Nonnull String key, final @Nonnull T defaultValue,
            final @Nonnull Class<T> clazz) {
        // The key is also the last segment of the weblab key, so it must be non-empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty.");
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        Preconditions.checkNotNull(clazz, "clazz");

        // The call to getWeblabKey() returns a key with weblab name and treatment prepended
        // to the original key.
        final ConfigurationValue<T> weblabConfig = getOrCreateConfigValue(getWeblabKey(key), defaultValue, clazz);
        // The plain key is read only when the weblab key has no configuration of its own.
        if (weblabConfig.hasConfiguration()) {
            // if weblab has config, use weblab's config value
            return weblabConfig.getValue();
        } else {
            // if weblab has no config, fall back to the config value of the plain key.
            return getOrCreateConfigValue(key, defaultValue, clazz).getValue();
        }
    }

    /**
     * Returns the existing config of the key if it has already been added to the config
     * framework, otherwise creates a new one using defaultValue as its default value.
     *
     * Throws IllegalStateException if the existing config value is null or not of type clazz.
     *
     * @param key the key of the config value
     * @return an existing configValue of the key; or create one if it does not exist
     * yet.
     */
    @Nonnull
    <T> ConfigurationValue<T> getOrCreateConfigValue(final String key, final T defaultValue,
            final Class<T> clazz) {
        synchronized (mMutex) {
            final ConfigurationValue<T> configValue = getConfigurationValue(key);
            if (configValue == null) {
                return newConfigValue(key, defaultValue);
            } else {
                // If the key was first registered with another type (say Integer, then asked for
                // as Float), this throws IllegalStateException. A wrongly typed value is never
                // handed back.
                @Nullable
                final T existingValue = configValue.getValue();
                // This should never happens unless there is a bug in the application code
                if (existingValue == null || !clazz.isAssignableFrom(existingValue.getClass())) {
                    throw new IllegalStateException(
                            String.format("Existing configuration value for key %s is expected to be of type %s but it is %s",
                                    key, defaultValue.getClass(), existingValue));
                }
                return configValue;
            }
        }
    }

    /**
     * A config is created only if defaultValue is a Float, Integer, String or a List<String> object.
     * <p>
     * For any other type of defaultValue an exception is thrown.
     *
     * @param key the key of the new config object
     * @return a new config who uses default value as its default value
     */
    @Nonnull
    <T> ConfigurationValue<T> newConfigValue(final String key, final T defaultValue) {
        // Only these four types have a matching factory. Any other type fails here with
        // IllegalArgumentException before any config value is created.
        final boolean supportedType = defaultValue instanceof Float ||
                defaultValue instanceof Integer || defaultValue instanceof String ||
                defaultValue instanceof List;

        Preconditions.checkArgument(supportedType, "Only Float, Integer, String or List<String> is supported.");

        final ConfigurationValue<T> resultConfig;
        if (defaultValue instanceof Float) {
            resultConfig = (ConfigurationValue<T>) newFloatConfigValue(key, (Float) defaultValue);
        } else if (defaultValue instanceof Integer) {
            resultConfig = (ConfigurationValue<T>) newIntConfigValue(key, (Integer) defaultValue);
        } else if (defaultValue instanceof String) {
            resultConfig = (ConfigurationValue<T>) newStringConfigValue(key, (String) defaultValue);
        } else if (defaultValue instanceof List) {
            // Convert List<String> to semi-colon separated String[] configuration value.
            String[] arrayValue = new String[((List<String>) defaultValue).size()];
            ((List<String>) defaultValue).toArray(arrayValue);
            resultConfig = (ConfigurationValue<T>) newSemicolonDelimitedStringListConfigurationValue(key, arrayValue);
        } else {
            throw new IllegalStateException(String.format("Only Float, Integer, String and List<String> type are supported"
                    + " but the type is %s.", defaultValue.getClass()));
        }
        return resultConfig;
    }

    /**
     *  Builds a full weblab key based on the key passed in.
     *  @param key - base weblab key, without experiment name and treatment.
     *
     *  @return full weblab key which includes experiment name and treatment.
     */
    private String getWeblabKey(final String key) {
        // NOTE: use the format experimentName#treatment#key
        return String.format("%s#%s#%s",
            mExperiment.getName(),
            mExperiment.getTreatment(),
            key);
    }
}
