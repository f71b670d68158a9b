package com.amazon.avod.media.framework.config.profiles;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import android.os.Build;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ConfigurationProfile} for 3P players. This implementation of {@link ConfigurationProfile}
 * interface is responsible for loading PF -> <DeviceProfile, DeviceModelNames> map from server
 * side. Field 'mProfileName' contains device profile name which is used for determining common
 * config properties to be used against device.
 */
public class ThirdPartyConfigurationProfile implements ConfigurationProfile {

    private static final ThirdPartyConfigurationProfile INSTANCE = new ThirdPartyConfigurationProfile();

    /**
     * When set, the profile override will be returned for all calls from {@link ThirdPartyConfigurationProfile#getDeviceProfileName()}
     */
    @Nullable
    private ThirdPartyProfileName mOverrideProfileName;

    private final Map<String, String> mConfigCaptureMap = new HashMap<String, String>();
    /**
     * Device profile name resolved from the device model.
     */
    @Nullable
    private String mProfileName;

    private JacksonJsonConfigurationValue<ThirdPartyProfile> mThirdPartyProfileConfigValue;

    public static ThirdPartyConfigurationProfile getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the override profile if one is set. Otherwise looks up the device model in the
     * playback_3p_profile_3 server config and uses the first profile that lists it.
     * HDR and UHD_HDR profiles fall back to "SD" when HDR is not supported on the device.
     *
     * @return Returns a valid playback profile name
     */
    @Nullable
    @Override
    public String getDeviceProfileName() {
        if (mOverrideProfileName != null) {
            return mOverrideProfileName.name();
        }

        // Built on the first call and reused afterwards. The server config editor is only
        // requested once a profile name is actually needed.
        if (mThirdPartyProfileConfigValue == null)
        {
            mThirdPartyProfileConfigValue =
                    new JacksonJsonConfigurationValue<>(
                            "playback_3p_profile_3",
                            ThirdPartyProfile.getDefaultInstance(),
                            ThirdPartyProfile.class,
                            ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER),
                            new ThirdPartyProfile.Parser());
        }

        final ThirdPartyProfile thirdPartyProfile = mThirdPartyProfileConfigValue.getValue();
        final Map<ThirdPartyProfileName, String> profileMap = thirdPartyProfile.getProfileMap();

        // The manufacturer and model are joined by one space, such as "Sony" + "G8141" -> "Sony
        // G8141". The trim drops the trailing space when MODEL is empty.
        final String deviceModel = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        profileSearch:
        for (final Map.Entry<ThirdPartyProfileName, String> entry : profileMap.entrySet()) {
            // Map values are semicolon-separated, and each entry is trimmed and compared ignoring
            // case, so "sony g8141 ; Sony G8142" still matches "Sony G8141". The empty SD and HD
            // defaults split into one empty entry, which matches no non-empty model.
            for (final String modelName : entry.getValue().split(";")) {
                if (modelName.trim().equalsIgnoreCase(deviceModel)) {
                    // The first matching profile in map iteration order wins. If nothing matches,
                    // mProfileName keeps its value from the previous call, which is null on the
                    // first call.
                    mProfileName = entry.getKey().getValue();
                    break profileSearch;
                }
            }
        }

        // Both HDR and UHD_HDR drop to SD, not HD, when the device check fails.
        if ((ThirdPartyProfileName.HDR == ThirdPartyProfileName.fromProfileString(mProfileName) ||
                ThirdPartyProfileName.UHD_HDR == ThirdPartyProfileName.fromProfileString(mProfileName))
                && !isHdrSupportedForDeviceInHdrProfile(deviceModel))
        {
            mProfileName = ThirdPartyProfileName.SD.name();
        }

        return mProfileName;
    }

    /**
     * Overrides the {@link ThirdPartyProfileName} for the current instance of this class.
     * Once set any calls to {@link ThirdPartyConfigurationProfile#getDeviceProfileName()} will always return the override.
     *
     * @param newProfileOverride Not null profile name to override
     */
    public void overrideDeviceProfile(@Nonnull final ThirdPartyProfileName newProfileOverride) {
        DLog.warnf("ThirdPartyConfigurationProfile setting profile override: %s", newProfileOverride);
        // The override takes precedence over the server config for every later call. No method in
        // this class clears it.
        mOverrideProfileName = Preconditions.checkNotNull(newProfileOverride, "overrideProfile");
    }

    @Override
    public void record(@Nonnull final String configKey, @Nonnull final String configValue) {
        Preconditions.checkNotNull(configKey, "configKey");
        Preconditions.checkNotNull(configValue, "profileValue");
        // Recording a key again replaces the earlier value.
        mConfigCaptureMap.put(configKey, configValue);
    }

    @Override
    public String getConfigValue(@Nonnull final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        // Returns null for a key that was never recorded.
        return mConfigCaptureMap.get(configKey);
    }

    @Override
    public boolean containsKey(@Nonnull final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        return mConfigCaptureMap.containsKey(configKey);
    }

    /**
     * HDR is supported on SDK 24 and above. Below SDK 24 it is supported unless the device is one
     * of the Samsung Galaxy S7 Exynos models.
     *
     * @return True if we should use HDR on this device.
     */
    private boolean isHdrSupportedForDeviceInHdrProfile(final String deviceName) {

        // SDK 24 is Android 7.0. From that level on, the model list is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }

        // SDK < 24: Galaxy S7 Exynos models are unsupported for HDR.
        return !ThirdPartyProfile.getSamsungNoteS7ExynosModelList().contains(deviceName);
    }
}
