/*
 * Holds the remotely configurable settings that control manifest capture, saving to external
 * storage, replay from disk and upload to the Kinesis streams. Each setting is a config value with
 * a key and a default, created once on the INSTANCE singleton, and most getters just return its
 * current value. A few methods combine settings with beta status and client-side experiments
 * looked up in ActiveWeblabs. They decide whether uploads happen for beta users, which content
 * types (live linear, multi-period, DAI) upload on exception or continuously, and whether
 * buffering or fatal errors trigger an upload.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import amazon.android.config.ConfigurationValue;

import android.os.Environment;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;

import java.util.concurrent.TimeUnit;

/**
 * Configuration service for {@link ManifestCapturer} behavior.
 */
public class ManifestCapturerConfig extends MediaConfigBase {
    /**
     * Single shared instance. The constructor is private, so every caller reads the same config
     * values through INSTANCE.
     */
    public static final ManifestCapturerConfig INSTANCE = new ManifestCapturerConfig();

    /**
     * Default of 2 when no value is configured under this key.
     */
    private final ConfigurationValue<Integer> mMaxHistorialManifestsToUpload = newIntConfigValue("manifest_maxHistorialUploads", 2);
    private final ConfigurationValue<Boolean> mIsManifestCaptureEnabled = newBooleanConfigValue("manifest_isCaptureEnabled_3", true);
    private final ConfigurationValue<Boolean> mIsCrashboardsUploadEnabled = newBooleanConfigValue("manifest_isCrashboardsUploadEnabled_2", false);
    private final ConfigurationValue<Boolean> mIsKinesisUploadEnabled = newBooleanConfigValue("manifest_isKinesisUploadEnabled", true);
    /**
     * The value under this key is read in milliseconds, as the key says. The default is 4.5 × 60 =
     * 270 seconds, which is 270000 ms.
     */
    private final TimeConfigurationValue mManifestCaptureTimeWindow = newTimeConfigurationValue("manifest_captureTimeWindowMillis",
            TimeSpan.fromSeconds(4.5 * 60), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mIsExternalStorageDownloadEnabled = newBooleanConfigValue("manifest_isExternalStorageDownloadEnabled", true);
    private final ConfigurationValue<Boolean> mUploadAllBetaManifests = newBooleanConfigValue("manifest_uploadAllBetaManifests_2", true);
    /**
     * The default is built once, when INSTANCE is created, from the external storage root at that
     * moment. It ends with a trailing separator.
     */
    private final ConfigurationValue<String> mExternalStorageDownloadPath = newStringConfigValue("manifests_externalStorageDownloadPath", new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                                                                                                        .append("/tmp/com.amazon.avod/saved_manifests/")
                                                                                                        .toString());
    /**
     * Stream names are plain strings passed through unchanged by their getters.
     */
    private final ConfigurationValue<String> mFirehoseManifestsDatastreamName = newStringConfigValue("manifest_firehoseManifestsDatastreamName", "postmanifest-manifests-west-2");
    private final ConfigurationValue<String> mFirehoseLogsDatastreamName = newStringConfigValue("manifest_firehoseLogsDatastreamName", "postmanifest-logs");
    private final ConfigurationValue<Boolean> mPostManifestReplayEnabled = newBooleanConfigValue("manifest_manifestReplayEnabled", false);
    /**
     * The folder PostManifestAcquirer lists when replaying. Each file in it must be named by a
     * millisecond timestamp. Unlike the download path, this default has no trailing separator.
     */
    private final ConfigurationValue<String> mPostManifestInputFolder = newStringConfigValue("manifest_postManifestInputFolder", new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                                                                                                        .append("/tmp/com.amazon.avod/postmanifest")
                                                                                                        .toString());
    private final ConfigurationValue<Boolean> mKinesisServiceEnabled = newBooleanConfigValue("manifest_KinesisServiceEnabled", true);
    /**
     * With the default true, getKinesisEnabledViaBetaOrWeblab lets only beta devices through the
     * config path. Non-beta devices then depend on the experiment.
     */
    private final ConfigurationValue<Boolean> mKinesisServiceLimitToBeta = newBooleanConfigValue("manifest_KinesisServiceLimitToBeta_3", true);
    private final ConfigurationValue<String> mKinesisAccessKey = newStringConfigValue("manifest_KinesisServiceAccessKey", "");
    private final ConfigurationValue<String> mKinesisAccessSecret = newStringConfigValue("manifest_KinesisServiceAccessSecret", "");
    /**
     * Default is 100 × 1024 = 102400 bytes.
     */
    private final ConfigurationValue<Integer> mMaxBytesPerKinesisRecord = newIntConfigValue("manifest_MaxBytesPerKinesisRecord", 100*1024);
    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForDAI = newBooleanConfigValue("manifest_ContinuousUploadEnabledForDAI", true);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForDAI = newBooleanConfigValue("manifest_ExceptionUploadEnabledForDAI", true);
    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForMultiPeriod = newBooleanConfigValue("manifest_ContinuousUploadEnabledForMultiPeriod", false);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForMultiPeriod = newBooleanConfigValue("manifest_ExceptionUploadEnabledForMultiPeriod", true);
    private final ConfigurationValue<Boolean> mContinuousUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ContinuousUploadEnabledForLiveLinear", false);
    private final ConfigurationValue<Boolean> mExceptionUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ExceptionUploadEnabledForLiveLinear", true);
    /**
     * Read in milliseconds. The default is 60 seconds, which is 60000 ms.
     */
    private final TimeConfigurationValue mKinesisPostTimeWindow = newTimeConfigurationValue("manifest_KinesisPostTimeWindowMillis",
            TimeSpan.fromSeconds(60.0), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mIsUploadManifestsWhenBufferEnabled = newBooleanConfigValue("manifest_isUploadManifestsWhenBufferEnabled", false);
    /**
     * Default level 3 when nothing is configured under this key.
     */
    private final ConfigurationValue<Integer> mErrorSeverityLevelToUploadManifest = newIntConfigValue("manifest_errorSeverityLevelToUploadManifest", 3);
    private final ConfigurationValue<Boolean> mIsUploadManifestsWhenFatalEnabled = newBooleanConfigValue("manifest_isUploadManifestsWhenFatalEnabled", false);

    private ManifestCapturerConfig() {
        // empty constructor for singleton pattern
    }

    public int getMaxHistoricalManifestsToUpload() {
        return mMaxHistorialManifestsToUpload.getValue();
    }

    public boolean isManifestCaptureEnabled() {
        return mIsManifestCaptureEnabled.getValue();
    }

    public boolean isCrashboardsUploadEnabled() {
        return mIsCrashboardsUploadEnabled.getValue();
    }

    public TimeSpan getManifestCaptureTimeWindow() {
        return mManifestCaptureTimeWindow.getValue();
    }

    public boolean isKinesisUploadEnabled() {
        return mIsKinesisUploadEnabled.getValue();
    }

    public boolean isExternalStorageDownloadEnabled() {
        return mIsExternalStorageDownloadEnabled.getValue();
    }

    /**
     * Whether or not all manifests should be uploaded for beta users.
     *
     * @return true if we should upload all manifests for beta users, false otherwise.
     */
    public boolean uploadAllBetaManifests() {
        return mUploadAllBetaManifests.getValue();
    }

    /**
     * Checks if Postmanifest is enabled via BetaConfig or a non-control treatment of Weblab AIVPLAYERS_232514.
     *
     * @return true if Postmanifest enabled
     */
    public boolean uploadAllManifestsEnabledViaBetaOrWeblab(final BetaConfig betaConfig) {
        // The beta path needs both the device to be beta and the uploadAllBetaManifests setting to
        // be true. A beta device with the setting off gets false here.
        boolean betaConfigBasedUpload = betaConfig.isBeta() && uploadAllBetaManifests();
        boolean weblabBasedUpload = false;

        // If the experiment is not registered, get returns null and the experiment path stays
        // false, leaving the result to the beta path alone.
        MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_232514");
        if (weblab != null) {
            // trigger() is called before reading the treatment. Any treatment other than C counts
            // as enabled, so T1 or T2 both turn uploads on.
            weblab.trigger();
            weblabBasedUpload = (weblab.getCurrentTreatment() != WeblabTreatment.C);
        }

        // Either path alone is enough. Example: a non-beta device in treatment T1 gives false ||
        // true = true.
        return betaConfigBasedUpload || weblabBasedUpload;
    }

    public String getExternalStorageDownloadPath() {
        return mExternalStorageDownloadPath.getValue();
    }

    public String getFirehoseManifestsDatastreamName() { return mFirehoseManifestsDatastreamName.getValue(); }

    public String getFirehoseLogsDatastreamName() { return mFirehoseLogsDatastreamName.getValue(); }

    public boolean getManifestReplayEnabled() { return mPostManifestReplayEnabled.getValue(); }

    public String getPostManifestInputFolder() {return mPostManifestInputFolder.getValue();}

    public boolean getKinesisServiceEnabled() { return mKinesisServiceEnabled.getValue(); }

    public boolean getKinesisServiceLimitToBeta() { return mKinesisServiceLimitToBeta.getValue(); }

    public boolean getKinesisEnabledViaBetaOrWeblab(final BetaConfig betaConfig) {
        // Passes when the beta restriction is off, or when it is on and the device is beta. With
        // the default limit of true, a non-beta device passes only through the experiment check
        // below.
        boolean betaConfigBasedUpload = !getKinesisServiceLimitToBeta() || betaConfig.isBeta();
        boolean weblabBasedUpload = false;

        MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_232514");
        if (weblab != null) {
            // Unlike uploadAllManifestsEnabledViaBetaOrWeblab, the treatment is read here without
            // calling trigger(). Any treatment other than C enables the upload.
            weblabBasedUpload = (weblab.getCurrentTreatment() != WeblabTreatment.C);
        }

        return betaConfigBasedUpload || weblabBasedUpload;
    }

    public String getKinesisAccessKey() { return mKinesisAccessKey.getValue(); }

    public String getKinesisAccessSecret() { return mKinesisAccessSecret.getValue(); }

    public int getMaxBytesPerKinesisRecord() { return mMaxBytesPerKinesisRecord.getValue(); }

    public TimeSpan getKinesisPostTimeWindow() { return mKinesisPostTimeWindow.getValue(); }

    public boolean getContinuousUploadEnabledForDAI() { return mContinuousUploadEnabledForDAI.getValue(); }

    public boolean isExceptionUploadEnabled(final boolean isLiveLinear, final boolean isMultiPeriod, final boolean isDAI) {
        boolean result;
        // Beta status comes from the BetaConfig singleton, not from a BetaConfig argument as in
        // the methods above.
        boolean isBeta = BetaConfig.getInstance().isBeta();

        // Beta devices always upload on exception, whatever the content-type flags say.
        if (isBeta) {
            result = true;
        } else {
            // A content type counts only when its flag is passed in and its config switch is on.
            // Example with defaults: a non-beta device with isMultiPeriod true gives true, and
            // with all three flags false gives false.
            result = (getExceptionUploadEnabledForLiveLinear() && isLiveLinear)
                    || (getExceptionUploadEnabledForMultiPeriod() && isMultiPeriod)
                    || (getExceptionUploadEnabledForDAI() && isDAI);
        }

        return result;
    }

    public boolean isContinuousUploadEnabled(final boolean isLiveLinear, final boolean isMultiPeriod, final boolean isDAI) {
        boolean result;
        boolean isBeta = BetaConfig.getInstance().isBeta();

        if (isBeta) {
            result = true;
        } else {
            // Same rule as exception upload, with different defaults. Non-beta with isDAI true
            // gives true. Non-beta with only isLiveLinear or isMultiPeriod true gives false,
            // because those switches default to false.
            result = (getContinuousUploadEnabledForLiveLinear() && isLiveLinear)
                    || (getContinuousUploadEnabledForMultiPeriod() && isMultiPeriod)
                    || (getContinuousUploadEnabledForDAI() && isDAI);
        }

        return result;
    }

    public boolean getExceptionUploadEnabledForDAI() { return mExceptionUploadEnabledForDAI.getValue(); }

    public boolean getContinuousUploadEnabledForMultiPeriod() { return mContinuousUploadEnabledForMultiPeriod.getValue(); }

    public boolean getExceptionUploadEnabledForMultiPeriod() { return mExceptionUploadEnabledForMultiPeriod.getValue(); }

    public boolean getContinuousUploadEnabledForLiveLinear() { return mContinuousUploadEnabledForLiveLinear.getValue(); }

    public boolean getExceptionUploadEnabledForLiveLinear() { return mExceptionUploadEnabledForLiveLinear.getValue(); }

    /**
     * @return true if buffering-based Postmanifest is enabled via Config
     */
    public boolean isUploadManifestsWhenBufferEnabledViaConfig() {
        return mIsUploadManifestsWhenBufferEnabled.getValue();
    }

    /**
     * @return true if buffering-based Postmanifest is enabled via Weblab or Config
     */
    public boolean isUploadManifestsWhenBufferEnabled() {
        // The initial false is always replaced by one of the two branches below.
        boolean result = false;
        String wlName = "AIVPLAYERS_243004";

        final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get(wlName);
        // Only treatment T1 enables the upload through the experiment. C, T2 or any other
        // treatment falls through to the config switch, unlike the non-C rule used for
        // AIVPLAYERS_232514.
        if (null != weblab && WeblabTreatment.T1.equals(weblab.getCurrentTreatment())) {
            result = true;
            DLog.logf("Buffering based PostManifest enabled by weblab %s", wlName);
        } else {
            result = isUploadManifestsWhenBufferEnabledViaConfig();
            // Logs the outcome on every call, so callers polling this method produce one log line
            // each time.
            DLog.logf("Buffering based PostManifest %s by config", result ? "enabled" : "disabled");
        }

        return result;
    }

    /**
     * @return The error severity level to upload manifest to kinesis
     */
    public int getErrorSeverityLevelToUploadManifest() { return mErrorSeverityLevelToUploadManifest.getValue(); }

    /**
     * @return true if fatal error based PostManifest is enabled via Config
     */
    public boolean isUploadManifestsWhenFatalEnabledViaConfig() {
        return mIsUploadManifestsWhenFatalEnabled.getValue();
    }


    /**
     * @return true if fatal error based Postmanifest is enabled via Weblab or Config
     */
    public boolean isUploadManifestsWhenFatalEnabled() {
        String wlName = "AIVPLAYERS_250630";
        final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get(wlName);
        // Same rule as buffering: only T1 of this experiment forces true, without consulting
        // config.
        if (null != weblab && WeblabTreatment.T1.equals(weblab.getCurrentTreatment())) {
            DLog.logf("Fatal based PostManifest enabled by weblab %s", wlName);
            return true;
        } else {
            // When the experiment is missing or not in T1, the config switch decides. It defaults
            // to false.
            boolean result = isUploadManifestsWhenFatalEnabledViaConfig();
            DLog.logf("Fatal based PostManifest %s by config", result ? "enabled" : "disabled");
            return result;
        }

    }


}
