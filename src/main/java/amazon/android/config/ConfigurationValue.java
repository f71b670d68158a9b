package amazon.android.config;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generic "last-saved" configuration value.
 * <p>
 * This class merely abstracts the management of keys and default values for all configuration values, setting a default value, and checking for
 * existence. The actual information declarations are handled by subclasses.
 * <p>
 * Important notes: this class does not register any listeners to track state changes in config data.
 *
 * @param <T> The type of the configuration value
 */
public abstract class ConfigurationValue<T> {
    /**
     * The name of the configuration value
     */
    protected final String mKey;

    /**
     * This configuration value's default value
     */
    protected final T mDefaultValue;

    /**
     * A {@link Class} representation of this value's generic type
     */
    protected final Class<T> mValueClazz;

    /**
     * The config data factory which handles updates to all configuration entries
     */
    protected final ConfigEditor mConfigEditor;

    /**
     * Creates a configuration value which will know what the generic value type would be if needed, i.e. to update the configuration value from an
     * {@link Object}, through a copy.
     *
     * @param key The config value's key (same as calling <code>ConfigEditor.setString(key, value)</code>
     * @param defaultValue The default value of this config
     * @param valueClazz The {@link Class} to which the generic value type belongs to
     * @param configEditor The {@link ConfigEditor} which handles updates to the current config mapping.
     */
    public ConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue, @Nullable final Class<T> valueClazz, @Nonnull final ConfigEditor configEditor) {
        // The key is the one built by ConfigBase.getConfigKey, so for INTERNAL values it already
        // carries the namespace.
        mKey = key;
        mDefaultValue = defaultValue;
        mValueClazz = valueClazz;
        mConfigEditor = configEditor;
    }

    /**
     * @return The current value of this configuration value; must be overridden to access the config value in shared preferences with the expected
     *         type. If no configuration mapping is found it will use {@link ConfigurationValue#getDefaultValue()} as the return value.
     */
    public abstract T getValue();

    /**
     * @param userSpecifiedDefault User-specified default value (for situations where the programmer desires to define the default through substitution).
     * @return The current saved value as represented by {@link ConfigurationValue#getValue()}, or the given default value if no value is found.
     */
    public abstract T getValue(T userSpecifiedDefault);

    /**
     * Replace the saved value for this config, or set a value as the new default if there is no saved value
     *
     * @param newValue The new value to overwrite with
     */
    public abstract void updateValue(final T newValue);

    /**
     * Replace the saved value for this config, or set a value as the new default if there is no saved value
     *
     * @param newValue The string which should be parsed to the appropriate type to replace or set the target value
     */
    public abstract void updateValueString(final String newValue);

    /**
     * Replace the saved value for this config, or set a value as the new default if there is no saved value
     *
     * @param newValueObject The object which should be blandly cast into an instance of this config value's generic type
     */
    public void updateValueObject(final Object newValueObject) {
        // mValueClazz is null only when a subclass passes null. Such values cannot be updated from
        // an Object, and ConfigBase.restore fails on them.
        if (mValueClazz == null) {
            throw new UnsupportedOperationException("Using deprecated constructor for this (" + mKey + ") ConfigurationValue; will not be able to "
                    + "update this value from a type-erased copy");
        }

        // Class.cast throws ClassCastException on a wrongly typed object; a null object passes
        // through and reaches updateValue as null.
        updateValue(mValueClazz.cast(newValueObject));
    }

    /**
     * @return The key associated with this config value.
     */
    public String getKey() {
        // Equals the key this value is registered under in ConfigBase, which copy and restore rely
        // on.
        return mKey;
    }

    /**
     * @return The default value currently stored for this config value.
     */
    public T getDefaultValue() {
        // Always the constructor's default, never the userSpecifiedDefault given to getValue(T).
        return mDefaultValue;
    }

    /**
     * @return true if this configuration value exists in the shared preferences, false otherwise.
     */
    public boolean hasConfiguration() {
        // Checks only the store key, so it is false when getValue() is returning the default.
        return mConfigEditor.contains(mKey);
    }

    @Override
    public String toString() {
        // Calls getValue(), so printing reads the store; both values are masked through
        // DLog.maskString.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                          .add("key", mKey)
                          .add("defaultValue", DLog.maskString(mDefaultValue))
                          .add("currentValue", DLog.maskString(getValue()))
                          .add("type", mValueClazz == null ? null : mValueClazz.getSimpleName())
                          .toString();
    }
}
