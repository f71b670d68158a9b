package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.profiles.ConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileResultParser;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration implementation that allows for configuration based on devices profiles
 * and device availability based on exceptional whitelists/blacklists.
 *
 * The passed in profile configuration keyed on the device profile name has the following format:
 * k1:v1a;k1:v1b;k2:v2c;....
 *
 * The passed in prefix parameter is automatically used to get values of _modelBlacklist,
 * _modelWhitelist, _manufacturerBlacklist, _manufacturerWhitelist and _profileConfig settings.
 *
 * @param <T> The class of the parsed data.
 */
public class WhitelistBlacklistAvailabilityProfileConfig<T> extends WhitelistBlacklistAvailabilityConfig {

    @Nullable
    private String mProfileName;
    @Nullable
    private String mProfileValue;
    @Nonnull
    private final ConfigurationProfile mConfigurationProfile;
    @Nonnull
    private final T mDefaultValue;
    private final ConfigurationValue<String> mDefaultConfigValueString;
    @Nonnull
    private final ProfileResultParser<T> mProfileResultParser;
    @Nullable
    private final ConfigurationValue<Set<String>> mProfileConfigSet;

    /**
     * Constructor for default and profile specific overrides
     *
     * List format(";" separated):
     *  K1:V1a;
     *  K1:V1b;
     *  K2:V2;
     *  ...;
     * e.g.
     *  default:false;
     *  epic1+prsk1p1:true;
     *  epic2+prsk1p2:true
     *
     * @param prefix                            config prefix
     * @param configurationProfile              profile object
     * @param profileConfig                     configuration based on profiles
     * @param defaultValue                      default T value to use when no profile specified
     * @param profileResultParser               user specified T value parser
     * @param defaultAvailability               default availability when the device is not listed
     */
    public WhitelistBlacklistAvailabilityProfileConfig(@Nonnull final String prefix,
            @Nonnull final ConfigurationProfile configurationProfile, @Nullable final String profileConfig,
            @Nonnull final T defaultValue, @Nonnull final ProfileResultParser<T> profileResultParser,
            final boolean defaultAvailability) {
        super(prefix, defaultAvailability);
        mConfigurationProfile = Preconditions.checkNotNull(configurationProfile, "configurationProfile");
        mDefaultValue = Preconditions.checkNotNull(defaultValue, "defaultValue");
        // Stored under the bare prefix as the string form of defaultValue. asConfigValue feeds it
        // to mProfileResultParser, so defaultValue.toString() must be parsable by that parser.
        mDefaultConfigValueString = newStringConfigValue(mPrefix, (mDefaultValue.toString()));
        mProfileResultParser = Preconditions.checkNotNull(profileResultParser, "profileResultParser");
        // if profileConfig is null, then mProfileConfigSet will be empty
        final String [] profileConfigsPrimitive = profileConfig != null ? profileConfig.split(";") : new String [0];
        mProfileConfigSet = newSemicolonDelimitedStringSetConfigurationValue(mPrefix + "_profileConfig",
                profileConfigsPrimitive);
    }

    @Override
    public boolean isAvailableForDevice(@Nonnull final DeviceIdentity deviceIdentity) {
        // A matching profile entry overrides all whitelist, blacklist and default availability
        // settings.
        if (deviceHasProfile()) {
            // The cast requires the parser to return a Boolean here. Any other T makes this throw
            // ClassCastException.
            return (Boolean) mProfileResultParser.parse(mProfileValue);
        } else {
            return super.isAvailableForDevice(deviceIdentity);
        }
    }

    /**
     * Returns the configuration value object that gets the value of this configuration based on
     * the overrides as passed into the constructor
     */
    @Nonnull
    public ConfigurationValue<T> asConfigValue() {
        // Each getValue call recomputes the profile, so the result follows profile changes without
        // caching.
        return new ConfigurationValue<T>(mPrefix,
                mDefaultValue, (Class<T>) mDefaultValue.getClass(),
                ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER)) {
            @Override
            public T getValue() {
                 if (deviceHasProfile()) {
                    return mProfileResultParser.parse(mProfileValue);
                } else {
                     return mProfileResultParser.parse(mDefaultConfigValueString.getValue());
                }
            }

            @Override
            public T getValue(T ignore) {
                // The write and default-taking operations only report through failWeakly, and this
                // one returns null.
                Preconditions2.failWeakly("Operation not supported.");
                return null;
            }

            @Override
            public void updateValue(T newValue) {
                Preconditions2.failWeakly("Operation not supported.");
            }

            @Override
            public void updateValueString(String modifiedValue) {
                Preconditions2.failWeakly("Operation not supported.");
            }
        };
    }

    /**
     * Runs on every deviceHasProfile call and replaces both fields each time.
     */
    private void updateProfileNameAndValue() {
        final String profileName = mConfigurationProfile.getDeviceProfileName();
        if (profileName == null) {
            mProfileValue = mProfileName = null;
            return;
        }
        String profileVal = null;
        final Map<String, String> configMap = Maps.newHashMap();
        if (mProfileConfigSet != null) {
            for (String keyValue : mProfileConfigSet.getValue()) {
                // Each entry has the form "profile:value". "epic1+prsk1p1:true" maps
                // "epic1+prsk1p1" to "true". If a profile appears twice, the set's iteration order
                // decides which value wins.
                final String[] tokens = keyValue.split(":");
                if (tokens.length < 2) {
                    continue;
                }
                configMap.put(tokens[0], tokens[1]);
            }
        }
        if (configMap.containsKey(profileName)) {
            profileVal = configMap.get(profileName);
        }
        mProfileValue = profileVal;
        mProfileName = profileName;
        if (mProfileValue != null) {
            // Recorded only when a value is found, and again on every lookup that finds one.
            mConfigurationProfile.record(mPrefix, mProfileValue);
        }
    }

    private boolean deviceHasProfile() {
        updateProfileNameAndValue();
        // A profile name with no entry in the profile config counts as having no profile, so the
        // device falls back to the superclass logic.
        return mProfileName != null && mProfileValue != null;
    }
}
