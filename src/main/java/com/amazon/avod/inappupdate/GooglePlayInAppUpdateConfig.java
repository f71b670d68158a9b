package com.amazon.avod.inappupdate;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;

/**
 * Server-driven settings for the Google Play in-app update prompt, reached only through the shared
 * instance from getInstance.
 */
public class GooglePlayInAppUpdateConfig extends ServerConfigBase {
    /**
     * Defaults to NO_ACTION, so no update prompt is shown until the server sends another mode.
     */
    private final ConfigurationValue<InAppUpdateMode> mInAppUpdateMode =
        newEnumConfigValue("googlePlayInAppUpdateMode",
            InAppUpdateMode.NO_ACTION,
            InAppUpdateMode.class,
            ConfigType.SERVER);

    private final ConfigurationValue<String> mRedirectUrl =
        newStringConfigValue("googlePlayInAppUpdateRedirectUrl",
            "http://play.google.com/store/apps/details?id=com.amazon.avod.thirdpartyclient",
            ConfigType.SERVER);

    // default non-blocking dialog interval is 1 week
    private final ConfigurationValue<Integer> mNonBlockingDialogIntervalHours =
            newIntConfigValue("inAppUpdateNonBlockingDialogIntervalHours",
                    168,
                    ConfigType.SERVER);

    /**
     * INTERNAL, so this is stored on the device rather than set by the server. It stays 0 until
     * updateNonBlockingDialogLastDisplayedSeconds first runs.
     */
    private final ConfigurationValue<Long> mNonBlockingDialogLastDisplayedSeconds =
            newLongConfigValue("inAppUpdateNonBlockingDialogLastDisplaySeconds",
                    0L,
                    ConfigType.INTERNAL);

    public static GooglePlayInAppUpdateConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private GooglePlayInAppUpdateConfig() {
    }

    /**
     * Obtain the Google Play In-App Update mode.
     *
     * @return in-app update mode.
     */
    public InAppUpdateMode getInAppUpdateMode() {
         return mInAppUpdateMode.getValue();
    }

    /**
     * Obtain the Google Play In-App Update redirect URI.
     *
     * @return the redirect URI.
     */
    public String getRedirectUrl() {
        return mRedirectUrl.getValue();
    }

    /**
     * Obtain the Google Play In-App Update non-blocking dialog interval, in hours.
     *
     * @return the non-blocking dialog interval
     */
    @Nonnegative
    public int geNonBlockingDialogIntervalHours() {
        return mNonBlockingDialogIntervalHours.getValue();
    }

    /**
     * Obtain the last time, in seconds, the Google Play In-App Update non-blocking dialog displayed.
     *
     * @return the last displayed time
     */
    @Nonnegative
    public long getNonBlockingDialogLastDisplayedSeconds() {
        return mNonBlockingDialogLastDisplayedSeconds.getValue();
    }

    /**
     * Update the last displayed time of the Google Play In-App Update non-blocking dialog to
     * current time.
     */
    public void updateNonBlockingDialogLastDisplayedSeconds() {
        // Milliseconds are truncated to whole seconds, e.g. 5,999 ms is stored as 5 s.
        mNonBlockingDialogLastDisplayedSeconds.updateValue(
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    public enum InAppUpdateMode {
        BLOCKING, NON_BLOCKING, NO_ACTION
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * builds the instance exactly once.
     */
    private static class SingletonHolder {
        private static final GooglePlayInAppUpdateConfig INSTANCE =
            new GooglePlayInAppUpdateConfig();
    }
}
