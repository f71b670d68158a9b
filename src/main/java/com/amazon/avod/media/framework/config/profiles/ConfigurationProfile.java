package com.amazon.avod.media.framework.config.profiles;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A device profile: the name of the profile the device is put in, which selects profile-specific
 * configuration values, and a record of the values so chosen.
 */
public interface ConfigurationProfile {
    /**
     * @return the device's profile name, or null when the device has no profile
     */
    @Nullable
    String getDeviceProfileName();

    /**
     * Records the value a configuration key took from the device's profile.
     */
    void record(@Nonnull String configKey, @Nonnull String configValue);

    /**
     * @return the value recorded for the key, or null
     */
    @Nullable
    String getConfigValue(@Nonnull String configKey);

    boolean containsKey(@Nonnull String configKey);
}
