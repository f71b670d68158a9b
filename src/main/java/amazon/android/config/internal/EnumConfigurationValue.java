/*
 * Stores an enum value as its constant name in the editor's string config and converts it back on
 * each read. When the stored text names no constant, the read falls back to a default.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EnumConfigurationValue<T extends Enum<T>> extends ConfigurationValue<T> {

    private final Class<T> mValueClazz;

    public EnumConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue, @Nonnull final Class<T> clazz,
                                  @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, clazz, configEditor);
        this.mValueClazz = clazz;
    }

    @Override @Nullable
    public T getValue() {
        // The default is passed as its name, so an absent key yields that name and converts back
        // to the same constant. A null default with no stored key returns null at once.
        final String stored = mConfigEditor.getStringConfig(mKey, mDefaultValue != null ? mDefaultValue.name() : null);
        if (stored == null) {
            return null;
        }

        // Upper-casing with a fixed locale lets stored text like "high" resolve to a constant
        // named HIGH whatever the device language.
        final String storedUpper = stored.toUpperCase(Locale.US);

        try {
            return Enum.valueOf(mValueClazz, storedUpper);
        } catch (final IllegalArgumentException ex) {
            // Text naming no constant, such as "unknown", yields the construction default instead
            // of an exception.
            return mDefaultValue;
        }
    }
    
    @Override @Nullable
    public T getValue(@Nullable final T defaultValue) {
        final String raw = mConfigEditor.getStringConfig(mKey, defaultValue != null ? defaultValue.name() : null);
        if (raw == null) {
            return null;
        }
        final String stored = raw.toUpperCase(Locale.US);
        try {
            return Enum.valueOf(mValueClazz, stored);
        } catch (final IllegalArgumentException ignored) {
            return defaultValue;
        }
    }

    @Override
    public void updateValueString(@Nullable final String newValue) {
        mConfigEditor.setStringConfig(mKey, newValue);
    }

    @Override
    public void updateValue(T newValue) {
        // A null value reaches the editor as a null string. Otherwise the enum is stored by
        // name(), not toString().
        final String newStringValue = newValue == null ? null : newValue.name();
        mConfigEditor.setStringConfig(mKey, newStringValue);
    }
}
