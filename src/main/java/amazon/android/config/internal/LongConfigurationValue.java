/*
 * Reads and writes a Long value by passing each call to the ConfigEditor under the fixed key.
 * getValue() falls back to the default given at construction, and getValue(Long) falls back to the
 * caller's value.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

/**
 * A {@link ConfigurationValue} that houses a long.
 */
public class LongConfigurationValue extends ConfigurationValue<Long> {
    public LongConfigurationValue(final String key, final Long value, final ConfigEditor appConfig) {
        super(key, value, Long.class, appConfig);
    }

    @Override
    public Long getValue() {
        return mConfigEditor.getLongConfig(mKey, mDefaultValue);
    }

    @Override
    public Long getValue(final Long defaultValue) {
        return mConfigEditor.getLongConfig(mKey, defaultValue);
    }

    @Override
    public void updateValueString(final String newValue) {
        mConfigEditor.setLongConfig(mKey, newValue);
    }

    @Override
    public void updateValue(final Long newValue) {
        // A null newValue throws NullPointerException here, because the value is turned into text
        // before the editor's string setter is called.
        mConfigEditor.setLongConfig(mKey, newValue.toString());
    }
}
