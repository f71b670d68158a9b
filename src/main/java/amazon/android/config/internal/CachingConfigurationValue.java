package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A CachingConfigurationValue is a value delegate to a typesafe config setting.
 *
 * This ConfigurationValue implementation adds in-memory caching of the parsed value to a
 * {@link ConfigurationValue}.
 *
 * @param <T> The type of object the {@link CachingConfigurationValue} is storing
 */
public abstract class CachingConfigurationValue<T>
        extends ConfigurationValue<T> {

    private final Object mMutex = new Object();

    private String mLastValue;
    private T mComputedValue;

    /**
     * The parsed value is cached and only recomputed when the raw config string changes.
     *
     * @param key String: Key that configuration values in the set is associated with
     * @param defaultValue T: Default value to use if the config value is unset
     * @param clazz The clazz of the type of object this config will store
     * @param editor The {@link ConfigEditor} to use to manage configurations
     */
    public CachingConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue,
                                     @Nullable final Class<T> clazz,
                                     @Nonnull final ConfigEditor editor) {
        super(key, defaultValue, clazz, editor);
    }

    /**
     * Value of the caching configuration value
     *
     * @return T Current value of configuration value
     */
    @Override
    public T getValue() {
        return getValue(mDefaultValue);
    }

    @Override
    public T getValue(final T defaultValue) {
        final String rawConfigValue = mConfigEditor.getStringConfig(mKey, null);

        synchronized (mMutex) {
            final boolean configValueIsDirty = !Objects.equal(rawConfigValue, mLastValue);

            if (configValueIsDirty) {
                mLastValue = rawConfigValue;
                mComputedValue = (rawConfigValue != null) ? parse(rawConfigValue) : null;
            }
            return (mComputedValue != null) ? mComputedValue : defaultValue;
        }
    }

    @Override
    public void updateValue(final T value) {
        final String stringValue = (value == null) ? null : asString(value);
        updateValueString(stringValue);
    }

    @Override
    public void updateValueString(final String value) {
        mConfigEditor.setStringConfig(mKey, value);
    }

    /**
     * This method must convert the String representation into the object. The source can
     * be Json if the object is a more complex object. For example...
     *
     * [1, 2, 3] --> Parser.parse(...) --> new int[]{1, 2, 3}
     */
    @Nullable
    protected abstract T parse(@Nonnull String source);

    /**
     * This method does the reverse of the parse method. Given an object you can then find its
     * source value which can be parsed.
     */
    @Nonnull
    protected abstract String asString(@Nonnull T value);
}
