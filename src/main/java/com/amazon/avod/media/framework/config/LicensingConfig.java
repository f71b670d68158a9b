package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Server settings for DRM licence acquisition and licence rights checks.
 */
public class LicensingConfig extends MediaConfigBase {
    private static final LicensingConfig INSTANCE = new LicensingConfig();

    private final ConfigurationValue<Boolean> mKeyIdMismatchDetectionEnabled =
            newBooleanConfigValue("playback.licensing.keyIdMismatchDetectionEnabled", true);
    private final ConfigurationValue<Boolean> mUseCurrentAccountToAcquireLicense =
            newBooleanConfigValue("playback.licensing.useCurrentAccountToAcquireLicense", false);
    private final ConfigurationValue<Boolean> mLicenseRightsValidationEnabled =
            newBooleanConfigValue("playback.licensing.licenseRightsValidationEnabled", true);
    /**
     * A Widevine playback duration that is a whole multiple of this (48 hours by default) belongs
     * to a rental whose playback has not started.
     */
    private final ConfigurationValue<Long> mWidevineNonStartedRentalFactorInSeconds =
            newLongConfigValue("playback.licensing.widevineNonStartedRentalFactorInSeconds", 172800);

    @Nonnull
    public static LicensingConfig getInstance() {
        return INSTANCE;
    }

    private LicensingConfig() {
    }

    /**
     * @return whether the key IDs in a returned licence are checked against the expected ones
     */
    public boolean getKeyIdMismatchDetectionEnabled() {
        return mKeyIdMismatchDetectionEnabled.getValue();
    }

    /**
     * @return whether licences are acquired for the signed-in account rather than the title's owner
     */
    public boolean getUseCurrentAccountToAcquireLicense() {
        return mUseCurrentAccountToAcquireLicense.getValue();
    }

    /**
     * @return whether a licence whose rights still hold an error after re-acquisition fails playback
     */
    public boolean isLicenseRightsValidationEnabled() {
        return mLicenseRightsValidationEnabled.getValue();
    }

    public long getWidevineNonStartedRentalFactorInSeconds() {
        return mWidevineNonStartedRentalFactorInSeconds.getValue();
    }
}
