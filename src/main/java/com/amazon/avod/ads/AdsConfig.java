package com.amazon.avod.ads;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Configuration access for ads player config.
 */
public class AdsConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.ads";
    private final ConfigurationValue<Boolean> mIsAVODEnabled;
    private final ConfigurationValue<Set<String>> mMockAVODASINs;
    private final ConfigurationValue<Boolean> mShouldIncludePrimePrerollAdsOnAllPrimeOffers;
    private final ConfigurationValue<Set<String>> mAVODAdOfferTypes;
    private final ConfigurationValue<String> mTabletUserAgent;
    private final ConfigurationValue<String> mPhoneUserAgent;
    private final ConfigurationValue<Integer> mWebViewWidthScale;
    private final ConfigurationValue<Integer> mWebViewHeightScale;

   /**
    * Get singleton instance of AdsConfig.
    */
    public static final AdsConfig getInstance() {
        // The holder class is initialized on the first call, so the instance is created lazily,
        // and only once, by class initialization.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final AdsConfig INSTANCE = new AdsConfig();
    }

    private AdsConfig() {
        super(LOCAL_NAMESPACE);

        mIsAVODEnabled = newBooleanConfigValue(
                "ads_isAVODEnabled",
                false,
                ConfigType.SERVER);

        // Parsed as a comma-separated set. The empty default is used unless the server sends a
        // value.
        mMockAVODASINs = newStringSetConfigValue(
                "ads_mockAVODASINs",
                "",
                ",",
                ConfigType.SERVER);

        mShouldIncludePrimePrerollAdsOnAllPrimeOffers = newBooleanConfigValue(
                "ShouldIncludePrimePrerollAdsOnAllPrimeOffers",
                false,
                ConfigType.SERVER);

        // Without server config, only "AD_SUPPORTED" maps to AVOD.
        mAVODAdOfferTypes = newStringSetConfigValue(
                "AVODAdOfferTypes",
                "AD_SUPPORTED",
                ",",
                ConfigType.SERVER);

        mTabletUserAgent = newStringConfigValue(
                "ads_webviewTabletUserAgent",
                "",
                ConfigType.SERVER);

        mPhoneUserAgent = newStringConfigValue(
                "ads_webviewPhoneUserAgent",
                "",
                ConfigType.SERVER);

        // Percentages of the video surface size. The default of 100 means the full width or
        // height.
        mWebViewWidthScale = newIntConfigValue(
                "ads_webviewWidthScale",
                100,
                ConfigType.SERVER);

        mWebViewHeightScale = newIntConfigValue(
                "ads_webviewHeightScale",
                100,
                ConfigType.SERVER);
    }

    public boolean isAVODEnabled() {
        return mIsAVODEnabled.getValue();
    }

    public Set<String> getMockAVODASINs() {
        return mMockAVODASINs.getValue();
    }

    public String getWebViewUserAgent(final boolean isPhone) {
        // Any non-phone device gets the tablet agent. Both default to an empty string.
        return isPhone ? mPhoneUserAgent.getValue() : mTabletUserAgent.getValue();
    }

    public boolean shouldIncludePrimePrerollAdsOnAllPrimeOffers() {
        return mShouldIncludePrimePrerollAdsOnAllPrimeOffers.getValue();
    }

    /**
     * Returns {@link AdsTreatmentUx#AVOD} for titles that are eligible for AVOD playback, and {@link AdsTreatmentUx#DRAPER}
     * for all other titles. If the provided {@code offerType} is null, then a {@link NullPointerException} is thrown.
     */
    @Nonnull
    public AdsTreatmentUx getAdTreatmentUx(@Nonnull final String offerType) {
        Preconditions.checkNotNull(offerType);
        final Set<String> idSet = mAVODAdOfferTypes.getValue();
        // A null set, or an offer type not in it, gives DRAPER. Membership is tested with
        // Set.contains.
        return idSet != null && idSet.contains(offerType) ? AdsTreatmentUx.AVOD : AdsTreatmentUx.DRAPER;
    }

    /**
     * Retrieves the configured webview width scale percentage of the video surface width
     * @return The configured webview width scale percentage
     */
    public int getWebviewWidthScale() {
        return mWebViewWidthScale.getValue();
    }

    /**
     * Retrieves the configured webview height scale percentage of the video surface height
     * @return The configured webview height scale percentage
     */
    public int getWebviewHeightScale() {
        return mWebViewHeightScale.getValue();
    }
}
