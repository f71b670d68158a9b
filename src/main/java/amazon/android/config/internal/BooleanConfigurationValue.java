/*
 * Boolean configuration value that keeps no state of its own: every read and write goes straight
 * to the ConfigEditor under this value's key.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BooleanConfigurationValue extends ConfigurationValue<Boolean> {

    public BooleanConfigurationValue(@Nonnull final String key, @Nullable final Boolean defaultValue,
                                     @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, Boolean.class, configEditor);
    }

    @Override
    public Boolean getValue() {
        return mConfigEditor.getBooleanConfig(mKey, mDefaultValue);
    }

    /**
     * Uses the caller's default instead of the one given at construction, for this read only.
     */
    @Override
    public Boolean getValue(final Boolean defaultValue) {
        return mConfigEditor.getBooleanConfig(mKey, defaultValue);
    }

    /**
     * Hands the raw text to the editor, which does the conversion to a boolean.
     */
    @Override
    public void updateValueString(@Nullable final String newValue) {
        mConfigEditor.setBooleanConfig(mKey, newValue);
    }

    @Override
    public void updateValue(final Boolean newValue) {
        mConfigEditor.setBooleanConfig(mKey, newValue.toString());
    }
}
