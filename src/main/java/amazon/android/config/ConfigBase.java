package amazon.android.config;

import amazon.android.config.internal.BooleanConfigurationValue;
import amazon.android.config.internal.EnumConfigurationValue;
import amazon.android.config.internal.FloatConfigurationValue;
import amazon.android.config.internal.IntegerConfigurationValue;
import amazon.android.config.internal.JSONObjectConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;
import amazon.android.config.internal.LocaleConfigurationValue;
import amazon.android.config.internal.LocaleListConfigurationValue;
import amazon.android.config.internal.LongConfigurationValue;
import amazon.android.config.internal.StringConfigurationValue;
import amazon.android.config.internal.StringListConfigurationValue;
import amazon.android.config.internal.StringMapConfigurationValue;
import amazon.android.config.internal.StringSetConfigurationValue;
import amazon.android.config.internal.UrlConfigurationValue;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Base class for groups of configuration values backed by SharedPreferences, accessed through {@link ConfigEditor}s.
 * <p>
 * ConfigurationValues do not register OnSharedPreferenceChangeListeners; instead, direct getter interfaces are provided. Subclasses should in turn
 * provide getter interfaces to their implementing classes.
 * <p>
 * For the sake of consistency and strict type-checking, we expose these new*ConfigValue methods. They are essentially just convenience methods to set up
 * the config values and register them for named look-ups.
 * <h3>Namespacing Use</h3> By default, there is no namespacing functionality used. However, you may optionally choose to set a namespace to differentiate
 * between multiple ConfigBase instances. The namespace is only prepended to keys of {@link ConfigType#INTERNAL} values.
 */
public abstract class ConfigBase {

    /**
     * An optional namespace to be used with a certain subclass of ConfigBase. This helps differentiate multiple types of configuration values, and also
     * prevents collisions between configuration names.
     */
    @Nonnull
    private final String mNamespace;

    /**
     * A map of keys to ConfigurationValue objects instantiated by the new*ConfigValue methods. They are stored here for named look-ups.
     */
    private final Map<String, ConfigurationValue<?>> mConfigurationValues;

    /**
     * A factory for the editors which get and update configuration values.
     */
    @Nonnull
    private final ConfigRegistry mEditorFactory;

    /**
     * Create a new ConfigBase with a namespace and the default {@code ConfigRegistry}.
     *
     * @param namespace An optional namespace for differentiating configuration values. May be null or empty.
     */
    protected ConfigBase(@Nullable final String namespace) {
        // Uses the shared factory singleton, so every instance built this way reads and writes the
        // same editors per ConfigType.
        this(namespace, ConfigRegistry.getInstance());
    }

    /**
     * Create a new ConfigBase with a namespace and a given {@code ConfigRegistry}.
     *
     * @param namespace An optional namespace for differentiating configuration values. May be null or empty.
     * @param editorFactory The {@code ConfigRegistry} with which new {@code ConfigEditor}s should be created.
     */
    ConfigBase(@Nullable final String namespace, @Nonnull final ConfigRegistry editorFactory) {
        // A null namespace becomes "" here. Otherwise String.format in getConfigKey would turn
        // INTERNAL keys into "null:key".
        this.mNamespace = (namespace == null) ? "" : namespace;
        mConfigurationValues = Maps.newHashMap();
        this.mEditorFactory = editorFactory;
    }

    /**
     * Retrieves a {@link ConfigEditor} for making modifications to entries in the config file for the given {@link ConfigType}.
     */
    @Nonnull
    protected ConfigEditor getConfigEditor(@Nonnull final ConfigType configType) {
        // The editor comes from the factory per call, so subclasses get the same editor the
        // registered values were built with.
        return mEditorFactory.getConfigEditor(configType);
    }

    /**
     * Creates a new String-based configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<String> newStringConfigValue(final String key, final String defaultValue, final ConfigType configType) {
        // Only INTERNAL keys get the namespace. The value is registered and stored under that
        // namespaced key, which is also what getKey() returns.
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<String> configValue =
                new StringConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        // HashMap.put replaces any earlier registration under the same namespaced key. An object
        // returned earlier keeps working against the store but is no longer reachable by name,
        // restore or copy.
        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new Integer-based configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Integer> newIntConfigValue(final String key, final int defaultValue, final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Integer> configValue =
                new IntegerConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new Long-based configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Long> newLongConfigValue(final String key, final long defaultValue, final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Long> configValue =
                new LongConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new Float-based configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Float> newFloatConfigValue(final String key, final float defaultValue, final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Float> configValue =
                new FloatConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new Boolean-based configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Boolean> newBooleanConfigValue(final String key, final boolean defaultValue, final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Boolean> configValue =
                new BooleanConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new String set configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Set<String>> newStringSetConfigValue(final String key, final String defaultValue, final String delimiter,
            final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Set<String>> configValue =
                new StringSetConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType), delimiter);

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }
    
    /**
     * Creates a new String map configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<Map<String, String>> newStringMapConfigValue(final String key,
                                                                                    final String defaultValue,
                                                                                    final String entryDelimiter,
                                                                                    final String keyValueDelimiter,
                                                                                    final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Map<String, String>> configValue =
                new StringMapConfigurationValue(keyWithNamespace,
                                                defaultValue,
                                                mEditorFactory.getConfigEditor(configType),
                                                entryDelimiter,
                                                keyValueDelimiter);

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new String list configuration value with the specified key and default value.
     */
    protected final ConfigurationValue<List<String>> newStringListConfigValue(final String key, final String defaultValue, final String delimiter,
            final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<List<String>> configValue =
                new StringListConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType), delimiter);

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new Enum-based configuration value with the specified key and default value.
     */
    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(final String key, final T defaultValue, final Class<T> enumClass,
                                                                                 final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        // enumClass is handed to the value so stored names can be mapped back to constants of that
        // enum.
        final ConfigurationValue<T> configValue =
                new EnumConfigurationValue<>(keyWithNamespace, defaultValue, enumClass, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * @deprecated use newJacksonJsonConfigValue instead.
     *
     * Creates a new JSONObject-based configuration value with the specified key and default value.
     */
    @Deprecated
    protected final ConfigurationValue<JSONObject> newJSONObjectConfigValue(final String key, final JSONObject defaultValue,
                                                                            final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<JSONObject> configValue =
                new JSONObjectConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new JSON-parsed configuration object and binds it to the key/name specified.
     * @param key The name/key for the object.
     * @param defaultValue The default object to use if a cached version does not exist.
     * @param configType The config scope for the new object ServerConfig, UserConfig etc
     * @param jacksonJsonParser The {@link JacksonJsonParser} to handle the conversion and serialization of the object.
     */
    protected final <T> ConfigurationValue<T> newJacksonJsonConfigValue(@Nonnull final String key, @Nullable final T defaultValue,
                                                                        @Nonnull final ConfigType configType,
                                                                        @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        // Only this factory method checks its arguments. A null key elsewhere would be formatted
        // into "namespace:null" for INTERNAL values.
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(configType, "type");
        Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");

        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<T> configValue =
                new JacksonJsonConfigurationValue<>(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType), jacksonJsonParser);

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a URL value; the default may be null, so getValue() can return null when nothing is
     * stored.
     */
    @Nonnull
    protected final ConfigurationValue<URL> newUrlConfigValue(@Nonnull final String key, @Nullable final URL defaultValue,
                                                               @Nonnull final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<URL> configValue =
                new UrlConfigurationValue(keyWithNamespace, defaultValue, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new ConfigurationValue object that will map between a string key and a locale.
     */
    protected final ConfigurationValue<Locale> newLocaleConfigValue(@Nonnull final String key,
                                                                    @Nullable final Locale defaultLocale,
                                                                    @Nonnull final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        final ConfigurationValue<Locale> configValue =
                new LocaleConfigurationValue(keyWithNamespace, defaultLocale, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Creates a new ConfigurationValue that stores a set of locales.
     */
    protected final ConfigurationValue<ImmutableSet<Locale>> newLocaleSetConfigValue(@Nonnull final String key,
                                                                                     @Nullable final ImmutableSet<Locale> defaultLocales,
                                                                                     @Nonnull final ConfigType configType) {
        final String keyWithNamespace = getConfigKey(key, configType);
        // The value is typed as an ImmutableSet of locales but is built by
        // LocaleListConfigurationValue.
        final ConfigurationValue<ImmutableSet<Locale>> configValue =
                new LocaleListConfigurationValue(keyWithNamespace, defaultLocales, mEditorFactory.getConfigEditor(configType));

        mConfigurationValues.put(keyWithNamespace, configValue);
        return configValue;
    }

    /**
     * Removes any internal ConfigurationValue object and removes its stored entry from the internal config editor.
     *
     * <b>WARNING:</b> Keep in mind that any registered requests to modify (INSTEAD OF REMOVE) that preference key <code>WILL NOT WORK</code>, since the
     * ConfigurationValue reference is now removed from this ConfigBase, unless the class using this remove method provides a workaround.
     */
    protected final void removeInternalConfigValue(final String key) {
        // Namespaces the key the same way as on creation, so only INTERNAL values can be removed
        // through this method.
        final String keyWithNamespace = getConfigKey(key, ConfigType.INTERNAL);

        // After both removals getValue(key) returns null, and updateEntry, restore and copy skip
        // this key. Objects already handed out still read the store and fall back to their
        // default.
        mConfigurationValues.remove(keyWithNamespace);
        mEditorFactory.getConfigEditor(ConfigType.INTERNAL).remove(keyWithNamespace);
    }

    /**
     * @return The key for the given string, with the namespace prepended, if needed.
     */
    final String getConfigKey(final String key, final ConfigType configType) {
        // Example: namespace "player" and key "volume" give "player:volume"; any other ConfigType
        // returns "volume" unchanged.
        if (configType == ConfigType.INTERNAL) {
            return String.format("%s:%s", mNamespace, key);
        } else {
            return key;
        }
    }

    /**
     * Get the value for the specified key in the shared preferences.
     *
     * @param key - Key of the configuration.
     * @return An object representing the value for the specified key. If the value is not in the map, return <code>null</code>
     */
    @Nullable
    public final Object getValue(final String key) {
        // null means either that nothing is registered under the key or that the registered value
        // itself is null.
        final ConfigurationValue<?> configValue = getConfigurationValue(key);
        return (null != configValue) ? configValue.getValue() : null;
    }

    /**
     * @return The ConfigurationValue registered under the given key, or {@code null} if non-existent.
     */
    @Nullable
    protected final ConfigurationValue getConfigurationValue(final String key) {
        // INTERNAL values must be looked up by their namespaced key, as built by getConfigKey. The
        // result is a raw type, so callers cast.
        return mConfigurationValues.get(key);
    }

    /**
     * Updates the registered configuration value with the given name from its string representation, if it exists.
     *
     * @param configurationName - Key of the configuration value to update.
     * @param configValue - String representation of the new value.
     */
    protected void updateEntry(final String configurationName, final String configValue) {
        // Names not registered here are ignored without error. Parsing the string is left to the
        // value's updateValueString.
        final ConfigurationValue<?> configurationValue = mConfigurationValues.get(configurationName);

        if (configurationValue != null) {
            configurationValue.updateValueString(configValue);
        }
    }

    /**
     * Restore the previous preferences for this configuration all in one batch
     */
    public void restore(final ImmutableMap<String, Object> savedPreferences) {
        // Only registered values whose key is in savedPreferences are updated; all others keep
        // their current stored value. Iteration order over the HashMap is unspecified.
        for (final ConfigurationValue<?> configurationValue : mConfigurationValues.values()) {
            if (savedPreferences.containsKey(configurationValue.getKey())) {
                // updateValueObject throws UnsupportedOperationException if the value has no
                // class, and ClassCastException if the saved object has the wrong type. Values
                // visited before the failure stay updated.
                configurationValue.updateValueObject(savedPreferences.get(configurationValue.getKey()));
            }
        }

        // Need to commit all configs
        final ConfigRegistry editorFactory = ConfigRegistry.getInstance();

        // Commits the editors of every ConfigType, not just those used by this instance. It goes
        // through the factory singleton rather than mEditorFactory.
        // SharedPreferences.Editor.commit() writes synchronously.
        for (final ConfigType configType : ConfigType.values()) {
            final ConfigEditor configEditor = editorFactory.getConfigEditor(configType);
            configEditor.getSharedPreferences().edit().commit();
        }
    }

    /**
     * @return {@link ImmutableMap} representation of this ConfigBase, separate from the attributes used to build this ConfigBase, suitable for use in a
     *         copy constructor.
     */
    @Nonnull
    public ImmutableMap<String, Object> copy() {
        // ImmutableMap.Builder rejects null values, so entries whose current value is null are
        // left out of the copy.
        final ImmutableMap.Builder<String, Object> configs = ImmutableMap.builder();

        // Map keys equal each value's getKey(), so the result can be passed straight to restore.
        for (final Map.Entry<String, ConfigurationValue<?>> value : mConfigurationValues.entrySet()) {
            // getValue() is called twice, and each call reads the backing store again.
            if (null != value.getValue().getValue()) {
                configs.put(value.getKey(), value.getValue().getValue());
            }
        }
        return configs.build();
    }
}
