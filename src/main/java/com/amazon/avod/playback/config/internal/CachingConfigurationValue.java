package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigurationValue;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ConfigurationValue} that only parses an underlying source value when it has changed, i.e., where the source string value is not
 * equal, itself returning the same value as long as the string does not change. Subclasses single handily determine how the string is
 * parsed (e.g., JSON, URL, etc) and turned to an object of type T, as well as how to translate an object of of type T back into the
 * underlying source string value.
 */
public abstract class CachingConfigurationValue<T> extends ConfigurationValue<T> {

    /**
     * Cached contents of underlying config.
     */
    private T mComputedValue;

    /**
     * Last string value seen.
     */
    private String mLastValue;

    /**
     * Mutex to guarantee atomicity of update.
     */
    private final Object mMutex;

    /**
     * Constructor.
     * @param key Key register against underlying {@link ConfigEditor}.
     * @param defaultValue The default Value should the key not be present and to validate acceptable value type.
     * @param valueClassType Class representing the type of object returned by the underlying {@link ConfigEditor}.
     * @param configEditor The underlying backing implementation used to store this value.
     */
    public CachingConfigurationValue(@Nonnull final String key, @Nullable T defaultValue, @Nullable final Class<T> valueClassType,
                                     @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, valueClassType, configEditor);
        mMutex = new Object();
    }

    @Override @Nullable
    public T getValue() {
        return getValue(mDefaultValue);
    }

    @Override @Nullable
    public T getValue(@Nullable final T defaultValue) {
        final String value = mConfigEditor.getStringConfig(mKey, null);
        // Synchronized so that the update logic is atomic
        synchronized (mMutex) {
            if (!Objects.equal(value, mLastValue)) {
                mLastValue = value;
                mComputedValue = value != null ? parse(value) : null;
            }
            return mComputedValue != null ? mComputedValue : defaultValue;
        }
    }

    @Override
    @SuppressWarnings("squid:S2276")
    public void updateValue(final T newValue) {
        updateValueString(newValue == null ? null : asString(newValue));
    }

    /**
     * Serializes a non-null object to a String that can be set using
     * {@link #updateValueString(String)}.
     * This should be the reverse operation of {@link #parse(String)}.
     */
    @Nonnull
    protected abstract String asString(@Nonnull final T value);

    /**
     * Parses the underlying source string value into the type T.
     */
    @Nullable
    protected abstract T parse(@Nonnull final String config);

    @Override
    public void updateValueString(@Nullable final String newValue) {
        mConfigEditor.setStringConfig(mKey, newValue);
    }
}
