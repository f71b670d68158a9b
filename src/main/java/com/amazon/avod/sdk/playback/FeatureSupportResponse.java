package com.amazon.avod.sdk.playback;

import android.os.Bundle;

/**
 * This interface should be implemented by an application that wishes to determine what features the
 * current APK supports.
 */
public interface FeatureSupportResponse {
    /**
     * Called when the APK reports which features it supports.
     */
    void onFeatureSupport(FeatureSupport featureSupport);

    /**
     * Contains information about which features are supported by the AIV APK. This is used to
     * determine whether it is safe to use various features in the APK.
     */
    public static class FeatureSupport {
        /**
         * FeatureSupport object for when you don't want any optional features.
         */
        public static final FeatureSupport PLAYBACK_ONLY_SUPPORT = new FeatureSupport(false, false, false);

        /**
         * The fields are final and the constructor is private, so instances are immutable. They
         * come only from Factory or PLAYBACK_ONLY_SUPPORT.
         */
        private final boolean mIsPurchaseSupported;
        private final boolean mIsDownloadingSupported;
        private final boolean mIsDownloadingV2Supported;

        private FeatureSupport(
                final boolean isPurchaseSupported, final boolean isDownloadingSupported,
                final boolean isDownloadingV2Supported) {
            mIsPurchaseSupported = isPurchaseSupported;
            mIsDownloadingSupported = isDownloadingSupported;
            mIsDownloadingV2Supported = isDownloadingV2Supported;
        }

        /**
         * Is purchasing support included in the APK.
         */
        public boolean isPurchaseSupported() {
            return mIsPurchaseSupported;
        }

        /**
         * Is downloading support included in the APK.
         */
        public boolean isDownloadingSupported() {
            return mIsDownloadingSupported;
        }

        /**
         * Is downloading V2 support included in the APK.
         */
        public boolean isDownloadingV2Supported() {
            return mIsDownloadingV2Supported;
        }

        /*
         * A factory for FeatureSupport objects.
         */
        public static class Factory {
            /**
             * Creates a FeatureSupport object based on the contents of a bundle. Missing flags
             * default to false.
             */
            public static FeatureSupport fromBundle(final Bundle featureSupportBundle) {
                // A key absent from the bundle reads as false, so an APK that does not send a flag
                // is treated as lacking that feature.
                final boolean isPurchaseSupported = featureSupportBundle.getBoolean("isPurchaseSupported", false);
                final boolean isDownloadingSupported = featureSupportBundle.getBoolean("isDownloadingSupported", false);
                final boolean isDownloadingV2Supported = featureSupportBundle.getBoolean("isDownloadingV2Supported",
                        false);
                // For example, a bundle holding only isPurchaseSupported=true yields purchase
                // true, downloading false and downloading V2 false.
                return new FeatureSupport(isPurchaseSupported, isDownloadingSupported, isDownloadingV2Supported);
            }
        }
    }
}
