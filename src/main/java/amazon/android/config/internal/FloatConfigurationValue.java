/*
 * Float configuration value that delegates each read and write to the ConfigEditor under a fixed
 * key, with no caching.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FloatConfigurationValue extends ConfigurationValue<Float> {

    public FloatConfigurationValue(@Nonnull final String key, @Nullable final Float defaultValue, @Nonnull final ConfigEditor
                                   configEditor) {
        super(key, defaultValue, Float.class, configEditor);
    }

    @Override
    public Float getValue() {
        return mConfigEditor.getFloatConfig(mKey, mDefaultValue);
    }

    /**
     * Reads with a caller-supplied default in place of the one fixed at construction.
     */
    @Override
    public Float getValue(final Float defaultValue) {
        return mConfigEditor.getFloatConfig(mKey, defaultValue);
    }

    @Override
    public void updateValueString(@Nullable final String newValue) {
        mConfigEditor.setFloatConfig(mKey, newValue);
    }

    /**
     * Serializes through Float.toString, so 0.5f becomes "0.5", then takes the same string path as
     * updateValueString.
     */
    @Override
    public void updateValue(final Float newValue) {
        mConfigEditor.setFloatConfig(mKey, newValue.toString());
    }
}
