/*
 * Holds device-dependent playback feature switches in one lazily created, process-wide instance.
 * Each switch is backed by a configuration value created once in the constructor and read again on
 * every call, so answers follow the current configuration. Several answers combine inputs.
 * DASH-versus-Smooth selection checks the content type, a Smooth override, two blacklists keyed by
 * the build's hardware and by manufacturer plus model, and then a per-device profile for streaming
 * or download. Miyagi checks a config flag before an experiment, and high frame rate checks a
 * device profile, a weblab treatment and a performance evaluator. The private constructor supplies
 * production device data, profiles and the experiment manager, while the package-private one
 * accepts them directly.
 */
package com.amazon.avod.media.service;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder;
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.avod.weblabs.PlaybackFeatureWeblab;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This configuration class provides information for feature switches and other AV entities that
 * may need to have different treatments for different devices.
 */
public class AVODServiceConfig extends MediaConfigBase {

    /**
     * These strings are the keys the values are looked up under, and the constructor pairs each
     * with its default, so changing a key string makes the code read a different setting.
     */
    @VisibleForTesting
    static final String KEY_IS_DASH_STREAMING_OVERRIDE_ENABLED = "isDashStreamingOverrideEnabled_3";
    /**
     * Key of the device profile consulted by isDashOverrideEnabled when the consumption type is
     * Download.
     */
    static final String KEY_IS_DASH_DOWNLOAD_OVERRIDE_ENABLED = "isDashDownloadOverrideEnabled_2";
    @VisibleForTesting
    static final String KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED = "isPlaybackHealthServiceEnabled_3";
    /**
     * Read instead of the plain health-service key whenever a non-null variant is passed to
     * getIsPlaybackHealthServiceEnabled; both keys default to false.
     */
    @VisibleForTesting
    static final String KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED_TNF = "isPlaybackHealthServiceEnabled_TNF";

    /*
     * The minimum heartbeat duration that is needed for health service to act upon events.
     * Heartbeat value less than this will be ignored.
     */
    @VisibleForTesting
    static final String KEY_PLAYBACK_HEALTH_SERVICE_MINIMUM_HEARTBEAT_DURATION_IN_SECONDS =
            "playbackHealthServiceMinimumHeartbeatDurationInSeconds";

    /**
     * Defaults to true in the constructor, so the flag is honoured unless configuration turns it
     * off.
     */
    @VisibleForTesting
    static final String KEY_PLAYBACK_HEALTH_SERVICE_SHOULD_RESPECT_CLOSE_PLAYER_ACTION_FLAG =
            "playbackHealthServiceShouldRespectClosePlayerActionFlag";

    /**
     * Entries are matched against the build's manufacturer and model joined by one space, so
     * manufacturer X with model Y only matches the entry "X Y"; the list is semicolon-delimited.
     */
    @VisibleForTesting
    static final String KEY_MANUFACTURER_DEVICE_MODEL_BLACK_LIST =
            "dashManufacturerDeviceModelBlacklist";

    /**
     * Semicolon-delimited set matched against the whole build hardware string; its empty default
     * blacklists nothing.
     */
    @VisibleForTesting
    static final String KEY_HARDWARE_BLACK_LIST = "dashHardwareBlacklist";

    /**
     * Holder idiom: the instance is built only when getInstance first touches this class, and
     * class initialization guarantees that construction runs once even across threads.
     */
    private static final class SingletonHolder {

        public static final AVODServiceConfig INSTANCE = new AVODServiceConfig();
    }

    public static AVODServiceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Tell whether DASH playback is enabled over Smooth.
     *
     * @param contentType The contentType of the mStreamingContent.
     * @param consumptionType The consumptionType of the mStreamingContent.
     * @return Returns T if DASH playback feature should be overriding Smooth.
     */
    public boolean isDashOverrideEnabled(
            final ContentType contentType,
            final ConsumptionType consumptionType) {

        // live content always plays over DASH.
        if (ContentType.isLive(contentType)) {
            // Live is decided before any override or blacklist, so neither the Smooth override nor
            // a blacklisted device can move live content off DASH.
            return true;
        }

        // the Smooth override forces Smooth playback.
        if (mIsSmoothOverrideEnabled.getValue()) {
            return false;
        }

        // check the hardware black list.
        if (mHardwareBlackList.getValue().contains(mHardware)) {
            // The hardware blacklist is checked before the manufacturer/model one, but both return
            // false, so their order does not change the result.
            return false;
        }

        //check dash manufacturer and device model black list
        if (mDashManufacturerDeviceModelBlackList.getValue().contains(mManufacturerDeviceModel)) {
            return false;
        }

        // more specific checks depending on other aspects of device capability.
        switch (consumptionType) {
        // Reached only when no earlier check returned; the streaming device profile is then
        // evaluated against this device's identity.
        case Streaming:
            return mIsDashStreamingOverrideEnabled.isAvailableForDevice(mDeviceIdentity);
        case Download:
            return mIsDashDownloadOverrideEnabled.isAvailableForDevice(mDeviceIdentity);
        default:
            // A consumption type other than Streaming or Download throws instead of picking a
            // default, so a new type needs its own case here.
            throw new IllegalArgumentException("Unrecognized ConsumptionType " + consumptionType);
        }
    }

    /**
     * Tell whether the playback health service is enabled.
     * @param variant The Playback Health telemetry service variant to query
     */
    public boolean getIsPlaybackHealthServiceEnabled(@Nullable final String variant) {
        // A null variant selects the standard flag; any non-null variant, even an empty string,
        // selects the TNF flag.
        if (variant == null) {
            return mIsPlaybackHealthServiceEnabled.getValue();
        }
        return mIsPlaybackHealthServiceEnabledTNF.getValue();
    }

    @Nonnull
    public String getLiveManifestCapabilities() {
        return mLiveManifestCapabilities.getValue();
    }

    /**
     * Health Service specific minimum heartbeat duration.
     * Heartbeat value less than this will be ignored.
     * this value is expected to be in seconds.
     * @return int
     */
    public int getPlaybackHealthServiceMinimumHeartbeatDurationInSeconds() {
        // The underlying time value defaults to 30 seconds, so this returns 30 unless configured;
        // the cast narrows the total to an int.
        return (int) mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds.getValue().getTotalSeconds();
    }

    /**
     * Whether or not the player should respect the CLOSE_PLAYER PlaybackAction flag in
     * Health Service responses and   call into its respective methods.
     * @return Boolean
     */
    public boolean shouldRespectPlaybackHealthServiceClosePlayerActionFlag() {
        return mShouldRespectPlaybackHealthServiceClosePlayerActionFlag.getValue();
    }

    /**
     * Tell whether Miyagi is enabled, either by config or by its staged rollout weblab.
     */
    public boolean isMiyagiEnabled() {
        // The config flag, true by default, wins outright; the experiment is consulted only when
        // configuration turns the flag off.
        if (mIsMiyagiEnabled.getValue()) {
            return true;
        }

        // Without a staged-rollout weblab name for this device type there is nothing to consult,
        // so the feature stays off.
        if (mWeblabNameForMiyagiStagedRollout == null) {
            return false;
        }

        // Blocks, ignoring interrupts, until experiment initialization finishes, so the lookup
        // below never sees an uninitialized manager; callers should not expect this path to return
        // immediately.
        ExperimentManager.getInstance()
                .waitOnInitializationUninterruptibly();
        final Experiment experiment = mExperimentManager.get(mWeblabNameForMiyagiStagedRollout);
        // An experiment that cannot be found leaves the feature off.
        if (experiment == null) {
            return false;
        }

        // Any treatment that PlaybackWeblabs does not classify as control turns the feature on.
        return !PlaybackWeblabs.isControl(experiment);
    }

    /**
     * Whether to override the actual playback url with a configured url
      */
    public boolean isContentUrlOverrideEnabled() {
        return mIsContentUrlOverrideEnabled.getValue();
    }

    /**
     * Builds the configured override url, skipping url vending
     */
    @Nonnull
    public AudioVideoUrls getOverrideContentUrl() {
        // Builds the URL bundle from a single configured content URL with the literal ids
        // "sessionId" and "encodeId", an empty second list, an empty map and two nulls, so no URL
        // vending request is involved.
        return new AudioVideoUrls(
                ImmutableList.of(new ContentUrl(mContentUrlOverrideValue.getValue(), "sessionId")),
                ImmutableList.of(),
                "encodeId",
                Collections.emptyMap(),
                null,
                null);
    }

    /**
     * Tell us how long to wait for the advertising id/optout info
     */
    public long getAdvertisingIdCollectorTimeoutInMillis() {
        // Defaults to 40 milliseconds in the constructor.
        return mAdvertisingIdCollectorTimeoutInMillis.getValue();
    }

    /**
     * Whether to use stale data even if it is older than the a predefined interval
     */
    public boolean isAdvertisingIdCollectorUseStaleData() {
        // Defaults to true in the constructor.
        return mAdvertisingIdCollectorUseStaleData.getValue();
    }

    /**
     * Whether to get URLs from the GetPlaybackResources client.
     */
    public boolean isPlaybackUrlsFromGetPlaybackResourcesClient() {
        // Defaults to true; its key carries a "_2" suffix.
        return mPlaybackUrlsFromGetPlaybackResourcesClient.getValue();
    }

    /**
     * Whether
     * 1. the device is whitelisted for HFR support AND
     * 2. the performance of the device for HFR is healthy AND
     * 3. outside weblab treatment T1, the config override is enabled
     */
    public boolean isVideoFrameRateOverrideEnabled() {
        // The device profile is the outer gate: a device outside it returns false whatever the
        // weblab, evaluator or config say.
        final boolean deviceSupportsHFR = mIsDeviceWhitelistedForHFR.isAvailableForDevice(mDeviceIdentity);
        if (deviceSupportsHFR) {
            // Looked up by name among the client SDK weblabs on every call.
            MobileWeblab HFRWLAB = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_3P_AVIATOR_HFR_223619");

            // In treatment T1 the config override is ignored and the performance evaluator alone
            // decides.
            if (WeblabTreatment.T1.equals(HFRWLAB.getCurrentTreatment())) {
                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, weblab %s: T1",
                            mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(),
                            "AIVPLAYERS_3P_AVIATOR_HFR_223619");
                return mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator();
            } else{
                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, config %s", mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(),
                            mIsVideoFrameRateOverrideEnabled.getValue());
                // Outside T1 both must agree, e.g. evaluator true with the config at its false
                // default gives false.
                return mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator() && mIsVideoFrameRateOverrideEnabled.getValue();
            }
        } else {
            DLog.logf("Device is not whitelisted for HFR");
            return false;
        }
    }

    /**
     * Whether to send app ID in the parameters when requesting playback URLs.
     */
    public boolean shouldPassAppIdentificationParameterInPlaybackUrlCalls() {
        // Defaults to true; unlike the other values here it is created with ConfigType.SERVER.
        return mShouldPassAppIdentificationParameterInPlaybackUrlCalls.getValue();
    }

    /**
     * Queried by isMiyagiEnabled for the staged-rollout experiment.
     */
    private final ExperimentManager mExperimentManager;

    /**
     * Passed to the DASH and HFR device profiles so they can decide availability for this device.
     */
    private final DeviceIdentity mDeviceIdentity;

    /**
     * In production, manufacturer and model joined by a space; compared with the
     * manufacturer/model blacklist.
     */
    private final String mManufacturerDeviceModel;
    /**
     * In production, the build's hardware string; compared with the hardware blacklist.
     */
    private final String mHardware;
    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDashStreamingOverrideEnabled;
    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDashDownloadOverrideEnabled;
    /**
     * Defaults to false; when true it sends all non-live content to Smooth before any blacklist or
     * profile check.
     */
    private final ConfigurationValue<Boolean> mIsSmoothOverrideEnabled;

    private final ConfigurationValue<Boolean> mIsPlaybackHealthServiceEnabled;
    private final ConfigurationValue<Boolean> mIsPlaybackHealthServiceEnabledTNF;
    private final TimeConfigurationValue mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds;
    private final ConfigurationValue<Boolean> mShouldRespectPlaybackHealthServiceClosePlayerActionFlag;
    private final ConfigurationValue<Set<String>> mDashManufacturerDeviceModelBlackList;
    private final ConfigurationValue<Set<String>> mHardwareBlackList;
    private final ConfigurationValue<Boolean> mIsMiyagiEnabled;
    // Weblab name for the Miyagi staged rollout; null if there is none
    @Nullable
    private final String mWeblabNameForMiyagiStagedRollout;

    private final ConfigurationValue<Boolean> mIsContentUrlOverrideEnabled;
    private final ConfigurationValue<String> mContentUrlOverrideValue;

    private final ConfigurationValue<Long> mAdvertisingIdCollectorTimeoutInMillis;
    private final ConfigurationValue<Boolean> mAdvertisingIdCollectorUseStaleData;

    /**
     * Comma-separated live manifest capabilities, e.g. "live,accumulating".
     */
    private final ConfigurationValue<String> mLiveManifestCapabilities;

    private final ConfigurationValue<Boolean> mPlaybackUrlsFromGetPlaybackResourcesClient;

    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDeviceWhitelistedForHFR;
    private final ConfigurationValue<Boolean> mIsVideoFrameRateOverrideEnabled;
    /**
     * Supplies the performance evaluator answer that isVideoFrameRateOverrideEnabled combines with
     * the weblab and config.
     */
    private final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;
    private final ConfigurationValue<Boolean> mShouldPassAppIdentificationParameterInPlaybackUrlCalls;

    /**
     * Production wiring: reads the build's manufacturer, model and hardware, derives the Miyagi
     * weblab name from the media system's device type id, and builds three device profiles sharing
     * the same profile string and false default; only the DASH streaming profile passes true as
     * its last argument.
     */
    private AVODServiceConfig() {
        this(ExperimentManager.getInstance(),
                AndroidDeviceIdentity.getInstance(),
                String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL),
                android.os.Build.HARDWARE,
                new WhitelistBlacklistAvailabilityProfileConfig<>(
                        KEY_IS_DASH_STREAMING_OVERRIDE_ENABLED,
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        true),
                new WhitelistBlacklistAvailabilityProfileConfig<>(
                        KEY_IS_DASH_DOWNLOAD_OVERRIDE_ENABLED,
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false),
                PlaybackWeblabs.getWeblabNameForPlaybackFeature(
                        MediaSystem.getInstance().getDeviceIdentity().getDeviceTypeId(),
                        PlaybackFeatureWeblab.MIYAGI),
                new WhitelistBlacklistAvailabilityProfileConfig<>(
                        "isVideoFrameRateOverrideEnabled",
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false),
                HighFrameRateQualityHolder.INSTANCE);
    }

    /**
     * Package-private so tests can inject dependencies; every reference argument except the weblab
     * name is null-checked, so a missing dependency fails here rather than at first use.
     */
    @SuppressWarnings("checkstyle:redundantmodifier")
    AVODServiceConfig(
            @Nonnull final ExperimentManager experimentManager,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final String manufacturerDeviceModel,
            @Nonnull final String hardware,
            @Nonnull final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashStreamingOverrideEnabled,
            @Nonnull final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashDownloadOverrideEnabled,
            @Nullable final String weblabNameForMiyagiStagedRollout,
            @Nonnull final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDeviceWhitelistedForHFR,
            @Nonnull final HighFrameRateQualityHolderInterface highFrameRateQualityHolder) {

        mExperimentManager = Preconditions.checkNotNull(experimentManager);
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity);
        mManufacturerDeviceModel = Preconditions.checkNotNull(manufacturerDeviceModel, "manufacturerDeviceModel");
        mHardware = Preconditions.checkNotNull(hardware, "hardware");
        mIsDashStreamingOverrideEnabled = Preconditions.checkNotNull(isDashStreamingOverrideEnabled, "isDashStreamingOverrideEnabled");
        mIsDashDownloadOverrideEnabled = Preconditions.checkNotNull(isDashDownloadOverrideEnabled, "isDashDownloadOverrideEnabled");
        // Values created through the MediaConfigBase factories take a key and, as second argument,
        // the default for that setting.
        mIsSmoothOverrideEnabled = newBooleanConfigValue("isSmoothOverrideEnabled", false);

        mIsPlaybackHealthServiceEnabled = newBooleanConfigValue(
                KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED, false);
        mIsPlaybackHealthServiceEnabledTNF = newBooleanConfigValue(
                KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED_TNF, false);
        // Defaults to 30 seconds, with seconds as the stored unit.
        mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds = newTimeConfigurationValue(
                KEY_PLAYBACK_HEALTH_SERVICE_MINIMUM_HEARTBEAT_DURATION_IN_SECONDS,
                TimeSpan.fromSeconds(30.0), TimeUnit.SECONDS);
        mShouldRespectPlaybackHealthServiceClosePlayerActionFlag = newBooleanConfigValue(
                KEY_PLAYBACK_HEALTH_SERVICE_SHOULD_RESPECT_CLOSE_PLAYER_ACTION_FLAG, true);

        // Both blacklists default to empty arrays, so no device is excluded unless configuration
        // lists it.
        mDashManufacturerDeviceModelBlackList = newSemicolonDelimitedStringSetConfigurationValue(
                KEY_MANUFACTURER_DEVICE_MODEL_BLACK_LIST, new String[]{});
        mHardwareBlackList = newSemicolonDelimitedStringSetConfigurationValue(KEY_HARDWARE_BLACK_LIST, new String[]{});

        // Defaulting to true means Miyagi is on by default regardless of any weblab.
        mIsMiyagiEnabled = newBooleanConfigValue("playback_isMiyagiEnabled", true);
        // Stored unchecked because null means there is no staged rollout to consult.
        mWeblabNameForMiyagiStagedRollout = weblabNameForMiyagiStagedRollout;

        mIsContentUrlOverrideEnabled = newBooleanConfigValue("playback_isContentUrlOverrideEnabled", false);
        // Used only by getOverrideContentUrl, and only when the override flag above is consulted
        // by a caller.
        mContentUrlOverrideValue = newStringConfigValue("playback_contentUrlOverrideValue",
                "https://stream.example/v1/dash/000000000000/origin/dash_stream.mpd");

        mAdvertisingIdCollectorTimeoutInMillis = newLongConfigValue("playback_advertisingIdCollectorTimeoutInMillis", 40L);
        mAdvertisingIdCollectorUseStaleData = newBooleanConfigValue("playback_advertisingIdCollectorUseStaleData", true);

        mLiveManifestCapabilities = newStringConfigValue("playback_liveManifestCapabilities", "live,accumulating");

        mPlaybackUrlsFromGetPlaybackResourcesClient = newBooleanConfigValue(
                "playback_playbackUrlsFromGetPlaybackResourcesClient_2", true);

        // Checked for null like the other injected collaborators, unlike the nullable weblab name.
        mIsDeviceWhitelistedForHFR = Preconditions.checkNotNull(isDeviceWhitelistedForHFR, "isDeviceWhitelistedForHFR");
        mIsVideoFrameRateOverrideEnabled = newBooleanConfigValue("playback_isVideoFrameRateOverrideEnabled", false);
        mHighFrameRateQualityHolder = Preconditions.checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");
        mShouldPassAppIdentificationParameterInPlaybackUrlCalls = newBooleanConfigValue("playback_shouldPassAppIdentificationParameterInPlaybackUrlCalls",
                true, ConfigType.SERVER);
    }
}
