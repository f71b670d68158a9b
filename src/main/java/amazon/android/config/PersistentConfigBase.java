package amazon.android.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ConfigBase whose values are created with the persistent ConfigType, so they survive the cleanup of the other
 * config stores.
 */
public abstract class PersistentConfigBase extends ConfigBase {

    protected PersistentConfigBase() {
        super(null);
    }

    @Nonnull
    protected final ConfigurationValue<Boolean> newBooleanConfigValue(@Nonnull final String key, final boolean defaultValue) {
        return newBooleanConfigValue(key, defaultValue, ConfigType.PERSISTENT);
    }

    @Nonnull
    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(@Nonnull final String key,
            @Nullable final T defaultValue, @Nonnull final Class<T> valueClass) {
        return newEnumConfigValue(key, defaultValue, valueClass, ConfigType.PERSISTENT);
    }
}
