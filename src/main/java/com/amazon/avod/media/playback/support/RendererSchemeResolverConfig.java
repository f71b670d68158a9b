package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.os.SystemProperties;

import com.amazon.avod.core.Framework;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Configuration controlling various aspects of {@link RendererSchemeController}
 */
public class RendererSchemeResolverConfig extends MediaConfigBase {
    private static final String CHROME_OS_SYSTEM_FEATURE_NAME = "org.chromium.arc";
    /**
     * Read by isEmulator(); only the value "1" counts as an emulator.
     */
    private static final String EMULATOR_SYSTEM_PROPERTY = "ro.kernel.qemu";
    //Config controlling enabling of the scheme resolver logic
    private final ConfigurationValue<Boolean> mIsMultiRendererSchemeResolutionEnabled = newBooleanConfigValue("playback_isMultiRendererSchemeResolutionEnabled",
                                                                                                             true);

    private final ConfigurationValue<Boolean> mIsChromeOsDetectionEnabled = newBooleanConfigValue("playback_isChromeOsDetectionEnabled",
            true, ConfigType.SERVER);
    /**
     * Off by default, so an emulator counts as one only in debug configuration or when the server
     * enables this flag.
     */
    private final ConfigurationValue<Boolean> mIsEmulatorSupportEnabled = newBooleanConfigValue("playback_isEmulatorSupportEnabled",
            false, ConfigType.SERVER);
    /**
     * Computed once, when the singleton is first created. Later profile overrides, including those
     * applied by RendererSchemeController, are not seen by isAlreadyWhitelisted().
     * fromProfileString may yield null, which is handled there.
     */
    private final ThirdPartyProfileName mProfileAsPerConfig = ThirdPartyProfileName.fromProfileString(ThirdPartyConfigurationProfile.getInstance().getDeviceProfileName());
    //If enabled, the weblab decides whether auto scheme resolution is allowed
    private final ConfigurationValue<Boolean> mIsAutoSchemeResolutionWeblabEnabled = newBooleanConfigValue(
            "playback_mIsAutoSchemeResolutionWeblabEnabled", false, ConfigType.SERVER);

    // Devices on which auto scheme resolution is enabled when the weblab is not used
    private final WhitelistBlacklistAvailabilityConfig mIsAutoSchemeResolutionEnabled = new WhitelistBlacklistAvailabilityConfig("playback_isAutoSchemeResolutionEnabled", false);

    // Enable auto scheme resolution for devices whose profile is already whitelisted
    private final ConfigurationValue<Boolean> mIsAutoSchemeResolutionEnabledForWhitelistedDevices = newBooleanConfigValue("playback_isAutoSchemeResolutionEnabledForWhitelistedDevices", false, ConfigType.SERVER);

    // Enable display resolution evaluation
    private final ConfigurationValue<Boolean> mIsDisplayResolutionEvaluationEnabled = newBooleanConfigValue("playback_isDisplayResolutionEvaluationEnabled", false, ConfigType.SERVER);

    // Enable display tone mapping evaluation
    private final ConfigurationValue<Boolean> mIsDisplayToneMappingEvaluationEnabled = newBooleanConfigValue("playback_isDisplayToneMappingEvaluationEnabled", false, ConfigType.SERVER);

    // Enable toggling hardware acceleration
    private final ConfigurationValue<Boolean> mIsHardwareAccelerationToggleEnabled = newBooleanConfigValue("playback_isHardwareAccelerationToggleEnabled", true, ConfigType.SERVER);

    // Enable basic media codec sanity evaluation
    private final ConfigurationValue<Boolean> mIsMediaCodecBasicSanityEvaluationEnabled = newBooleanConfigValue("playback_isMediaCodecBasicSanityEvaluationEnabled", false, ConfigType.SERVER);

    // Enable encode/decode sanity evaluation
    private final ConfigurationValue<Boolean> mIsEncodeDecodeSanityEvaluationEnabled = newBooleanConfigValue("playback_isEncodeDecodeSanityEvaluationEnabled", false, ConfigType.SERVER);

    // Enable MediaCodec video capabilities evaluation
    private final ConfigurationValue<Boolean> mIsMediaCodecVideoCapabilitiesEvaluationEnabled = newBooleanConfigValue("playback_isMediaCodecVideoCapabilitiesEvaluationEnabled", false, ConfigType.SERVER);

    /**
     * Holder idiom: the instance is created lazily and thread-safely on the first call, through
     * class initialization.
     */
    public static RendererSchemeResolverConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RendererSchemeResolverConfig() {

    }

    /**
     * Enables or disables using renderer scheme resolve. If enabled, multiple renderer schemes are used
     * to determine which one to use based on each scheme's compatibility with the device.
     *
     * @return True if using multiple renderer scheme support should be enabled.
     * False if using renderer scheme should be disabled (and revert to current behaviors
     * where default/remote config value it used as the scheme to use).
     */
    public boolean isMultiRendererSchemeResolutionEnabled() {
        // On a device that isEmulator() accepts, multi-scheme resolution is always off regardless
        // of the config value.
        return !isEmulator() && mIsMultiRendererSchemeResolutionEnabled.getValue();
    }

    /**
     * Returns true if multiple renderer scheme support should be considering a device a ChromeOS
     */
    public boolean isChromeOsDetectionEnabled() {
        return mIsChromeOsDetectionEnabled.getValue();
    }

    /**
     * Returns true if the device provided is detected as a ChromeOS.
     */
    public boolean isChromeOs(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Any exception from the package manager is logged and treated as "not ChromeOS".
        try {
            return context.getPackageManager().hasSystemFeature(CHROME_OS_SYSTEM_FEATURE_NAME);
        } catch (final Exception e) {
            DLog.warnf("Failed to detect if we are on ChromeOS: %s", e);
        }
        return false;
    }

    /**
     * @return {@code true} if the current device is an emulator/not a real device
     */
    public boolean isEmulator() {
        // ro.kernel.qemu determines if we are running in an emulator
        final String systemProperty = SystemProperties.get(EMULATOR_SYSTEM_PROPERTY, "unknown");
        // The "unknown" default keeps a missing property from matching "1". Both the property and
        // one of the two enabling conditions are required.
        return systemProperty.equals("1") && (Framework.isDebugConfigurationEnabled() || mIsEmulatorSupportEnabled.getValue());
    }

    /**
     * @return {@code false} if auto resolution needs to be disabled on the current device.
     */
    public boolean isAutoSchemeResolutionEnabled() {
        // Assigned exactly once, by either the weblab path or the per-device config path, never
        // both.
        final boolean isSchemeResolutionAllowed;

        //if weblab is enabled, give it priority over the server config
        if(mIsAutoSchemeResolutionWeblabEnabled.getValue()) {
            // Auto scheme resolution is allowed if the weblab is available and its treatment is not C.
            final MobileWeblab schemeResolutionWeblab =
                    ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986");
            // A missing weblab, or treatment C, disallows resolution; any other treatment allows
            // it. The per-device config is ignored on this path.
            isSchemeResolutionAllowed = (schemeResolutionWeblab != null && schemeResolutionWeblab.getCurrentTreatment() != WeblabTreatment.C);
        } else {
            isSchemeResolutionAllowed = mIsAutoSchemeResolutionEnabled.isAvailableForDevice(AndroidDeviceIdentity.getInstance());
        }

        // Even when allowed, a device already on a profile other than null, SD or
        // SD_MEDIACODEC_SOFTWARE_PLAYREADY also needs
        // mIsAutoSchemeResolutionEnabledForWhitelistedDevices enabled.
        if (!isSchemeResolutionAllowed) {
            return false;
        }
        // Devices with an already whitelisted profile need the dedicated config to be enabled
        return !(isAlreadyWhitelisted() && !mIsAutoSchemeResolutionEnabledForWhitelistedDevices.getValue());
    }

    /**
     * A null profile and both SD profiles count as not whitelisted; every other profile counts as
     * whitelisted.
     */
    private boolean isAlreadyWhitelisted() {
        return mProfileAsPerConfig != null &&
               mProfileAsPerConfig != ThirdPartyProfileName.SD &&
               mProfileAsPerConfig != ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY;
    }

    /**
     * @return True if display resolution evaluation is enabled and returns false otherwise
     */
    public boolean isDisplayResolutionEvaluationEnabled() {
        return mIsDisplayResolutionEvaluationEnabled.getValue();
    }

    /**
     * @return True if display tone mapping evaluation is enabled and returns false otherwise
     */
    public boolean isDisplayToneMappingEvaluationEnabled() {
        return mIsDisplayToneMappingEvaluationEnabled.getValue();
    }

    /**
     * @return True if hardware acceleration toggling is enabled and returns false otherwise
     */
    public boolean isHardwareAccelerationToggleEnabled() {
        return mIsHardwareAccelerationToggleEnabled.getValue();
    }

    /**
     * @return True if media codec basic sanity evaluation is enabled and returns false otherwise
     */
    public boolean isMediaCodecBasicSanityEvaluationEnabled() {
        return mIsMediaCodecBasicSanityEvaluationEnabled.getValue();
    }

    /**
     * @return True if encode decode sanity evaluation is enabled and returns false otherwise
     */
    public boolean isEncodeDecodeSanityEvaluationEnabled() {
        return mIsEncodeDecodeSanityEvaluationEnabled.getValue();
    }

    /**
     * @return True if media codec video capabilities evaluation is enabled and returns false otherwise
     */
    public boolean isMediaCodecVideoCapabilitiesEvaluationEnabled() {
        return mIsMediaCodecVideoCapabilitiesEvaluationEnabled.getValue();
    }

    /**
     * Loaded only when getInstance() first runs, and the JVM guarantees a single initialization.
     */
    private static final class SingletonHolder {
        public static final RendererSchemeResolverConfig INSTANCE = new RendererSchemeResolverConfig();
    }

}
