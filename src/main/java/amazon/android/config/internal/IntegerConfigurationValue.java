/*
 * Integer configuration value with no state beyond key, default and editor; each call reads or
 * writes through the ConfigEditor.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IntegerConfigurationValue extends ConfigurationValue<Integer> {

    public IntegerConfigurationValue(@Nonnull final String key, @Nullable final Integer defaultValue, @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, Integer.class, configEditor);
    }

    @Override
    public Integer getValue() {
        // Passes the construction default to the editor's int read.
        return mConfigEditor.getIntConfig(mKey, mDefaultValue);
    }

    @Override
    public Integer getValue(final Integer defaultValue) {
        return mConfigEditor.getIntConfig(mKey, defaultValue);
    }

    @Override
    public void updateValueString(@Nullable final String newValue) {
        mConfigEditor.setIntConfig(mKey, newValue);
    }

    @Override
    public void updateValue(final Integer newValue) {
        // Writes the decimal text of the value, so 42 becomes "42", and the editor's string setter
        // does the parsing.
        mConfigEditor.setIntConfig(mKey, newValue.toString());
    }
}
