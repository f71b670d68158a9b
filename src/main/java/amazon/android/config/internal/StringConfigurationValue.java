/*
 * Reads and writes a String value through the ConfigEditor's string getter and setter for its key.
 * getValue() falls back to the construction-time default, and getValue(String) falls back to the
 * caller's value.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

/**
 * A {@link ConfigurationValue} that houses a String.
 */
public class StringConfigurationValue extends ConfigurationValue<String> {

    public StringConfigurationValue(final String key,
                                    final String value,
                                    final ConfigEditor configEditor) {
        super(key, value, String.class, configEditor);
    }

    @Override
    public String getValue() {
        return mConfigEditor.getStringConfig(mKey, mDefaultValue);
    }

    @Override
    public String getValue(final String defaultValue) {
        return mConfigEditor.getStringConfig(mKey, defaultValue);
    }

    @Override
    public void updateValueString(final String newValue) {
        mConfigEditor.setStringConfig(mKey, newValue);
    }

    @Override
    public void updateValue(final String newValue) {
        // A String needs no conversion, so updating the typed value is the same call as updating
        // its string form.
        updateValueString(newValue);
    }
}
