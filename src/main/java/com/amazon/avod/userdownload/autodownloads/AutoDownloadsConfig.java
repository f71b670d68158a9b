/*
 * Keeps the auto-downloads settings as named configuration values, mixing server-supplied
 * defaults, per-user preferences and one-time notification flags. Whether the feature is enabled
 * depends on the device's third-party flag and a client weblab, both looked up once when the
 * instance is built. Each shouldShow method combines that gate with a stored seen flag. Callers
 * reach a process-wide instance that setInstance can replace and resetInstance can rebuild.
 */
package com.amazon.avod.userdownload.autodownloads;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class AutoDownloadsConfig extends ConfigBase {

    /**
     * Resolved once when the instance is constructed and held in a final field, so a later change
     * to the shared dependencies reaches this config only through resetInstance.
     */
    private final DeviceIdentity mDeviceProperties = MediaSystemSharedDependencies.getInstance().getDeviceIdentity();
    /**
     * The lookup can yield null, so getTreatment, isAutoDownloadsEnabled and triggerWeblab each
     * check for null before using it.
     */
    private final MobileWeblab mMobileWeblab = ActiveWeblabs.getClientSdkWeblabs()
            .get("AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_232357");

    // Defaults
    private final ConfigurationValue<Boolean> mIsAutoDownloadsToggleOnDefaultValue =
            newBooleanConfigValue("isAutoDownloadsToggleOnDefaultValue", true, ConfigType.SERVER);

    private final ConfigurationValue<Integer> mNextEpisodesToDownloadDefaultValue =
            newIntConfigValue("nextEpisodesToDownloadDefaultValue", 3, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsDeleteWatchedDownloadsToggleOnDefaultValue =
            newBooleanConfigValue("isDeleteWatchedDownloadsToggleOnDefaultValue", true, ConfigType.SERVER);

    // Preferences
    private final ConfigurationValue<Boolean> mIsAutoDownloadsToggleOn =
            newBooleanConfigValue("isAutoDownloadsToggleOn", mIsAutoDownloadsToggleOnDefaultValue.getValue(),
                    ConfigType.INTERNAL);

    /**
     * Like the auto-downloads toggle above, the fallback is the server default read once at
     * construction. Until the user stores a count, this returns that server value, which is 3 when
     * the server sends none.
     */
    private final ConfigurationValue<Integer> mNextEpisodesToDownload =
            newIntConfigValue("nextEpisodesToDownload", mNextEpisodesToDownloadDefaultValue.getValue(),
                    ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mIsDeleteWatchedDownloadsToggleOn =
            newBooleanConfigValue("isDeleteWatchedDownloadsToggleOn", mIsDeleteWatchedDownloadsToggleOnDefaultValue.getValue(),
                    ConfigType.INTERNAL);

    // Logic
    private final ConfigurationValue<Long> mCreditsDurationTime =
            newLongConfigValue("defaultCreditsDurationTime", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

    // Tracking
    private final ConfigurationValue<Boolean> mHasWatchedAutoDownloads =
            newBooleanConfigValue("hasWatchedAutoDownloadedEpisode", false, ConfigType.INTERNAL);

    // Download Media Quality Default
    private final ConfigurationValue<Integer> mDefaultDownloadMediaQualityIntValue = newIntConfigValue("defaultDownloadMediaQualityIntValue", 3, ConfigType.SERVER);

    // One time notifications
    private final ConfigurationValue<Boolean> mHasSeenOverflowBottomSheetNotification =
            newBooleanConfigValue("mHasSeenAutoDownloadsOverflowBottomSheetNotification", false, ConfigType.INTERNAL);

    /**
     * The key strings are the identifiers under which these flags are stored, so renaming a key
     * drops any value already saved under the old one.
     */
    private final ConfigurationValue<Boolean> mHasSeenSnackBarNotification =
            newBooleanConfigValue("hasSeenAutoDownloadsSnackBarNotification", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mHasSeenPushToolTip =
            newBooleanConfigValue("mHasSeenAutoDownloadsPushToolTip", false, ConfigType.INTERNAL);


    /**
     * The name passed to super groups every value declared here under one configuration namespace.
     */
    private AutoDownloadsConfig() {
        super("aiv.AutoDownloadsConfig");
    }

    public static AutoDownloadsConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * The replacement stays in use until setInstance or resetInstance is called again.
     */
    public static void setInstance(@Nonnull final AutoDownloadsConfig autoDownloadsConfig) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(autoDownloadsConfig, "autoDownloadsConfig");
    }

    /**
     * Builds a fresh instance, which repeats the weblab lookup and the device identity lookup.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new AutoDownloadsConfig();
    }

    // Falls back to control when the weblab is unavailable
    public WeblabTreatment getTreatment() {
        return mMobileWeblab != null
                ? mMobileWeblab.getCurrentTreatment()
                : WeblabTreatment.C;
    }

    public boolean isAutoDownloadsEnabled() {
        // All three conditions must hold. A device that is not third-party is disabled whatever
        // the treatment is, and a missing weblab counts as disabled. For example, a third-party
        // device in any treatment other than C returns true.
        return mDeviceProperties.isThirdParty() &&
                mMobileWeblab != null &&
                mMobileWeblab.getCurrentTreatment() != WeblabTreatment.C;
    }

    /**
     * The stored value is already in milliseconds. Without a server value it is 15 seconds
     * converted to 15000 ms.
     */
    public long getDefaultCreditsDurationTimeInMs() {
        return mCreditsDurationTime.getValue();
    }

    public void triggerWeblab() {
        if (mMobileWeblab != null) {
            mMobileWeblab.trigger();
        } else {
            // Logs the problem instead of throwing, so callers can trigger the weblab without
            // checking for it first.
            DLog.errorf("Unable to trigger Auto Downloads weblab: mMobileWeblab is null");
        }
    }

    // ----- Preferences -----

    public boolean isAutoDownloadsToggleOn() {
        return mIsAutoDownloadsToggleOn.getValue();
    }

    public void setIsAutoDownloadsToggleOn(final boolean isAutoDownloadsToggleOn) {
        mIsAutoDownloadsToggleOn.updateValue(isAutoDownloadsToggleOn);
    }

    public int getNextEpisodesToDownload() {
        return mNextEpisodesToDownload.getValue();
    }

    public void setNextEpisodesToDownload(@Nonnegative final int nextEpisodesToDownload) {
        // The count is checked before it is stored, so no negative value is written. Zero passes
        // the check.
        Preconditions2.checkNonNegative(nextEpisodesToDownload, "nextEpisodesToDownload");
        mNextEpisodesToDownload.updateValue(nextEpisodesToDownload);
    }

    public boolean isDeleteWatchedDownloadsToggleOn() {
        return mIsDeleteWatchedDownloadsToggleOn.getValue();
    }

    public void setIsDeleteWatchedDownloadsToggleOn(final boolean isDeleteWatchedDownloadsToggleOn) {
        mIsDeleteWatchedDownloadsToggleOn.updateValue(isDeleteWatchedDownloadsToggleOn);
    }

    // ----- Tracking -----

    public boolean getHasWatchedAutoDownloads() {
        return mHasWatchedAutoDownloads.getValue();
    }

    public void setHasWatchedAutoDownloads(final boolean hasWatchedAutoDownloads) {
        mHasWatchedAutoDownloads.updateValue(hasWatchedAutoDownloads);
    }

    public void setDownloadMediaQualityDefaultByInt(@Nonnegative final int mediaQuality) {
        // The int is stored exactly as given and is mapped to a MediaQuality only when
        // getDefaultDownloadMediaQuality reads it.
        mDefaultDownloadMediaQualityIntValue.updateValue(mediaQuality);
    }

    public MediaQuality getDefaultDownloadMediaQuality() {
        // Without a server value, the default int 3 is what gets passed to getOptionFromInt.
        return MediaQuality.getOptionFromInt(mDefaultDownloadMediaQualityIntValue.getValue());
    }

    public boolean shouldShowPushToolTip() {
        // Returns false whenever the feature is disabled, whatever the flag holds. It also becomes
        // false once setHasSeenPushToolTip(true) has been stored. The overflow and snackbar checks
        // below follow the same pattern.
        return isAutoDownloadsEnabled() && !mHasSeenPushToolTip.getValue();
    }

    public void setHasSeenPushToolTip(final boolean hasSeenPushToolTip) {
        mHasSeenPushToolTip.updateValue(hasSeenPushToolTip);
    }

    public void setHasSeenOverflowBottomSheetNotification(final boolean hasSeenOverflowBottomSheetNotification) {
        mHasSeenOverflowBottomSheetNotification.updateValue(hasSeenOverflowBottomSheetNotification);
    }

    public boolean shouldShowOverflowBottomSheetNotification() {
        return isAutoDownloadsEnabled() && !mHasSeenOverflowBottomSheetNotification.getValue();
    }

    public void setHasSeenSnackbarNotification(final boolean hasSeenSnackbarNotification) {
        mHasSeenSnackBarNotification.updateValue(hasSeenSnackbarNotification);
    }

    public boolean shouldShowSnackbarNotification() {
        return isAutoDownloadsEnabled() && !mHasSeenSnackBarNotification.getValue();
    }

    /**
     * The holder class is loaded on its first access, so the default instance is built on the
     * first getInstance, setInstance or resetInstance call. The field is not final so that those
     * methods can swap it.
     */
    private static class SingletonHolder {
        public static AutoDownloadsConfig sInstance = new AutoDownloadsConfig();
    }
}
