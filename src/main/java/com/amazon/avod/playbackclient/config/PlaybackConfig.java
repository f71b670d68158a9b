package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Video playback feature configuration.
 */
public class PlaybackConfig extends ConfigBase {
    /**
     * Used whenever a quality number matches no StreamingConnectionSetting, and as the default of
     * both quality settings below.
     */
    private static final StreamingConnectionSetting STREAMING_CONNECTION_SETTING_FALLBACK = StreamingConnectionSetting.BEST;

    /**
     * Sentinel for "no legacy value stored". It lies outside the valid legacy range 0 to 3, so it
     * cannot collide with a real quality.
     */
    private static final int LEGACY_QUALITY_UNSET = Integer.MIN_VALUE;
    private static final int LEGACY_QUALITY_BEST   = 0;
    private static final int LEGACY_QUALITY_BETTER = 1;
    private static final int LEGACY_QUALITY_GOOD   = 2;
    /**
     * Unlike 0 to 2, this legacy value encodes "no streaming on mobile" rather than a quality.
     * getStreamingQuality has no case for it.
     */
    private static final int LEGACY_QUALITY_WIFI_ONLY = 3;

    /**
     * Value is in seconds. The default 60 means at least one minute must be watchable before a
     * stream switch.
     */
    private final ConfigurationValue<Integer> mMinimumReadyToWatchForScreenSwitchSeconds =
            newIntConfigValue("StreamSwitchRTWTime", 60, ConfigType.SERVER);

    /**
     * Value is in seconds, returned unconverted.
     */
    private final ConfigurationValue<Integer> mStreamSwitchCalculationTime =
            newIntConfigValue("StreamSwitchCalculationTime", 5, ConfigType.SERVER);

    /**
     * Value is in minutes. It is converted to milliseconds by
     * getUpdateStreamDefaultDurationMillis, so 6 means 360000 ms.
     */
    private final ConfigurationValue<Integer> mUpdateStreamPeriod =
            newIntConfigValue("updateStreamPeriod", 6, ConfigType.SERVER);

    /**
     * Value is in milliseconds. The default is 1000 ms.
     */
    private final ConfigurationValue<Integer> mPlaybackMonitorDefaultDelay =
            newIntConfigValue("PLAYBACK_MONITOR_DEFAULT_DELAY", 1000, ConfigType.SERVER);

    /** How often the playback persistence data should be updated, in milliseconds. */
    private final ConfigurationValue<Long> mPlaybackPersistenceUpdateIntervalMillis =
            newLongConfigValue("playbackPersistenceUpdateInterval", 15000L, ConfigType.SERVER);

    /**
     * Maximum amount of time that we are allowed to buffer ahead during playback on WAN.
     */
    private final ConfigurationValue<Long> mWanPlaybackMaxBufferAheadTimeAllowedMillis =
            newLongConfigValue("wanPlaybackMaxBufferAheadTimeAllowedMillis",
                               TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);

    /**
     * Minimum amount of time that we are allowed to buffer ahead during playback on WAN.
     */
    private final ConfigurationValue<Long> mWanPlaybackMinBufferAheadTimeAllowedMillis =
            newLongConfigValue("wanPlaybackMinBufferAheadTimeAllowedMillis",
                               TimeUnit.MINUTES.toMillis(2), ConfigType.SERVER);

    /**
     * This is the amount of time that we will wait between each buffer level threshold checks on Wan.
     */
    private final ConfigurationValue<Long> mWanPlaybackDelayBetweenBufferAheadThresholdCheckMillis =
            newLongConfigValue("wanPlaybackDelayBetweenBufferAheadThresholdCheckMillis",
                               TimeUnit.SECONDS.toMillis(3), ConfigType.SERVER);

    /**
     * Time window in milliseconds after which auto-seek to live-edge is treated as unavailable.
     */
    private final ConfigurationValue<Long> mLiveAutoSeekUnavailableMillis =
            newLongConfigValue("Live_AutoSeekMillis", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

    /** Poll interval for getting time data, in milliseconds */
    private final ConfigurationValue<Long> mTimeDataPollMillis =
            newLongConfigValue("PlaybackTimeDataPollMillis", 1000L, ConfigType.SERVER);

    /** Length of time in milliseconds the to show the volume slider overlay after most recent user interaction */
    private final ConfigurationValue<Long> mVolumeSliderVisibleDuration =
            newLongConfigValue("VolumeSliderVisibileDuration", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

    /**
     * Length of time in milliseconds to show the subtitles indicator icon overlay
     * after the most recent user interaction.
     */
    private final ConfigurationValue<Long> mSubtitleVisibleDuration =
            newLongConfigValue("ClosedCaptionsVisibileDuration", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

    /**
     * Time in milliseconds to display the Prime Video autoplay upsell before the
     * end of the content for Movie.
     */
    private final ConfigurationValue<Long> mPrimeUpsellDisplayTimeFromEndMovieMillis =
            newLongConfigValue("PrimeUpsellDisplayTimeFromEndMovieMillis", TimeUnit.MINUTES.toMillis(4), ConfigType.SERVER);

    /**
     * Time in milliseconds to display the Prime Video autoplay upsell before the
     * end of the content for TV.
     */
    private final ConfigurationValue<Long> mPrimeUpsellDisplayTimeFromEndTvMillis =
            newLongConfigValue("PrimeUpsellDisplayTimeFromEndTvMillis", TimeUnit.SECONDS.toMillis(29), ConfigType.SERVER);

    /** This is how many times buffering is allowed in a @{mMinRequiredTimeWithoutBufferingMillis} window. */
    private final ConfigurationValue<Integer> mMaxNumberOfUnexpectedBufferingAllowed =
            newIntConfigValue("MaxNumberOfUnexpectedBufferingAllowed", 4, ConfigType.SERVER);

    /** Player will optimize its buffer to minimize future buffering in the next X minutes. */
    private final ConfigurationValue<Long> mMinRequiredTimeWithoutBufferingMillis =
            newLongConfigValue("MinRequiredTimeWithoutBufferingMillis", TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);

    /** This is the number of milliseconds we will allow playback to be buffering before we notify that it is slow. */
    private final ConfigurationValue<Long> mBufferingThresholdMillis =
            newLongConfigValue("BufferingThresholdMillis", TimeUnit.SECONDS.toMillis(30), ConfigType.SERVER);

    /** This is number of milliseconds we will allow playback to delay before we notify that it did not begin. */
    private final ConfigurationValue<Long> mPlaybackDelayedThresholdMillis =
            newLongConfigValue("PlaybackDelayedThresholdMillis", TimeUnit.SECONDS.toMillis(45), ConfigType.SERVER);

    /** Amount of time in milliseconds to delay before showing player spinner. */
    private final ConfigurationValue<Long> mSpinnerDelayMillis =
            newLongConfigValue("PlaybackSpinnerDelayMillis", 1200, ConfigType.SERVER);

    /** Distance in milliseconds for rewind operation (using skip back button). */
    private final ConfigurationValue<Long> mSkipBackDistanceMillis =
            newLongConfigValue("PlaybackSkipBackDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

    /** Distance in milliseconds for fast-forward operation (using skip forward button). */
    private final ConfigurationValue<Long> mSkipForwardDistanceMillis =
            newLongConfigValue("PlaybackSkipForwardDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

    /** Whether playback should be torn down when the device goes to sleep. */
    private final ConfigurationValue<Boolean> mShouldTeardownPlaybackOnSleep =
            newBooleanConfigValue("ShouldTeardownPlaybackOnSleep", true, ConfigType.SERVER);

    /** Flag indicating whether to display offers for season purchase. */
    private final ConfigurationValue<Boolean> mShouldDisplaySeasonOffers =
            newBooleanConfigValue("ShouldDisplaySeasonOffers", false, ConfigType.SERVER);

    /**
     * Read by shouldEnforceSystemKeyEvents. Off unless the server enables it.
     */
    private final ConfigurationValue<Boolean> mShouldEnforceSystemKeyEvents =
            newBooleanConfigValue("keyevents_shouldEnforceSystemKeyEvents", false, ConfigType.SERVER);

    /**
     * This flag determines whether or not we show live content in our app.
     * Enabled by default.
     */
    private final ConfigurationValue<Boolean> mLiveStreamSupported =
            newBooleanConfigValue("PlaybackLiveStreamSupported", true, ConfigType.SERVER);

    /** Duration for standard controls fadeaway animation. */
    private final ConfigurationValue<Long> mPlaybackControlsFadeTimeoutMillis =
            newLongConfigValue("PlaybackControlsFadeTimeout", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

    /**
     * The default is 36 hours, which is 129600000 ms.
     */
    private final ConfigurationValue<Long> mExitPlaybackAfterPauseMillis =
            newLongConfigValue("exitPlaybackAfterPauseMillis", TimeUnit.HOURS.toMillis(36), ConfigType.SERVER);

    /**
     * Local state rather than a server setting. Starts false and is only set to true by
     * onFirstStreamNotificationShown.
     */
    private final ConfigurationValue<Boolean> mHasSeenFirstTimeStreamingNotification =
            newBooleanConfigValue("hasSeenFirstTimeStreamingNotification", false, ConfigType.INTERNAL);

    /**
     * Off by default, so no wake lock is held during the initialization spinner unless the server
     * enables it.
     */
    private final ConfigurationValue<Boolean> mShouldHoldWakeLockDuringInitializationSpinner =
            newBooleanConfigValue("playback_ShouldHoldWakeLockDuringInitializationSpinner", false, ConfigType.SERVER);

    /** Default streaming quality, depending on whether the device supports WAN. */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultForWanDevice =
            newIntConfigValue("StreamingQualityWanDeviceDefault", StreamingConnectionSetting.GOOD.getValue(), ConfigType.SERVER);
    /**
     * Picked over the WAN-device default when the device cannot use WAN. Defaults to BEST.
     */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultForNonWanDevice =
            newIntConfigValue("StreamingQualityNonWanDeviceDefault", StreamingConnectionSetting.BEST.getValue(), ConfigType.SERVER);

    /** Streaming quality settings. */
    private final ConfigurationValue<Integer> mStreamingQuality =
            newIntConfigValue("streaming_quality", STREAMING_CONNECTION_SETTING_FALLBACK.getValue(), ConfigType.ACCOUNT);
    /**
     * Server-side fallback used only when the account entry streaming_quality has no value.
     */
    private final ConfigurationValue<Integer> mStreamingQualityDefaultValue =
            newIntConfigValue("streaming_quality_default_value", STREAMING_CONNECTION_SETTING_FALLBACK.getValue(), ConfigType.SERVER);

    /**
     * Legacy setting value denoting mobile streaming quality.
     * A quality value of WiFi Only means mobile streaming is disabled.
     */
    private final ConfigurationValue<Integer> mLegacyStreamingQuality =
            newIntConfigValue("mobile_streaming_quality", LEGACY_QUALITY_UNSET, ConfigType.ACCOUNT);

    /** Use highest quality when on wifi. */
    private final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifi =
            newBooleanConfigValue("use_highest_quality_on_wifi", true, ConfigType.ACCOUNT);
    /**
     * Server-side fallback used only when the account entry use_highest_quality_on_wifi has no
     * value.
     */
    private final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifiDefaultValue =
            newBooleanConfigValue("use_highest_quality_on_wifi_default_value", true, ConfigType.SERVER);

    /** Determines if we should stream using wan or not when wifi is unavailable. */
    private final ConfigurationValue<Boolean> mIsWANStreamingDisabledByUser =
            newBooleanConfigValue("only_stream_on_wifi", false, ConfigType.ACCOUNT);
    /**
     * Server-side fallback used only when the account entry only_stream_on_wifi has no value and
     * no legacy value is stored.
     */
    private final ConfigurationValue<Boolean> mIsWANStreamingDisabledByUserDefaultValue =
            newBooleanConfigValue("only_stream_on_wifi_default_value", false, ConfigType.SERVER);

    /** Notify on streaming over WAN. */
    private final ConfigurationValue<Boolean> mNotifyAboutWANStreaming =
            newBooleanConfigValue("notify_wan_streaming", true, ConfigType.ACCOUNT);

    /** boolean to check whether we should check if a call is on going or incoming on MediaStart */
    private final ConfigurationValue<Boolean> mShouldCheckPhoneStatusOnPlayback =
            newBooleanConfigValue("playback_shouldCheckPhoneStatusOnPlayback", true, ConfigType.SERVER);

    /**
     * The number of entries to report for video quality calculation.
     */
    private final ConfigurationValue<Integer> mPlaybackVideoQualityAggregatorShiftsToReport =
            newIntConfigValue("playback_playbackVideoQualityAggregatorShiftsToReport", 20, ConfigType.SERVER);

    /**
     * Flag that enables/disables tearing down the title from the cache at the title level.
     * Off by default.
     */
    private final ConfigurationValue<Boolean> playback_reactiveCacheTornDownTitle =
            newBooleanConfigValue("playback_reactiveCacheTornDownTitle", false, ConfigType.SERVER);

    /**
     * Defaults to true, unlike playback_reactiveCacheTornDownTitle, which defaults to false.
     */
    private final ConfigurationValue<Boolean> playback_reactiveCacheTornDownTitleKFT =
            newBooleanConfigValue("playback_reactiveCacheTornDownTitleKFT", true, ConfigType.SERVER);

    /** Whether HDCP checking should be skipped. */
    @Deprecated
    private final ConfigurationValue<Boolean> mShouldSkipHdcpChecking =
            newBooleanConfigValue("shouldSkipHdcpChecking", false, ConfigType.SERVER);

    /** Whether mismatched UHD frame rates are supported. */
    @Deprecated
    private final ConfigurationValue<Boolean> mIsMismatchedUhdFrameRateSupported =
            newBooleanConfigValue("isMismatchedUhdFrameRateSupported", false, ConfigType.SERVER);

    /** True to display the streaming notification to users, false will disable the notification. */
    private final ConfigurationValue<Boolean> mShouldShowStreamingNotification =
            newBooleanConfigValue("shouldShowStreamingNotification", true, ConfigType.SERVER);

    /** Displays a dialog when audio format changes. */
    private final ConfigurationValue<Boolean> mShouldShowAudioFormatChangeDialog =
            newBooleanConfigValue("shouldShowAudioFormatChangeDialog", false, ConfigType.SERVER);

    /** Displays a dialog when starting or resuming to inform the user that playback is about to start. */
    private final ConfigurationValue<Boolean> mShouldShowOfflineDelayedStartDialog =
            newBooleanConfigValue("shouldShowOfflineDelayedStartDialog", false, ConfigType.SERVER);

    /** Whether supports default DisplayMode for UHD. */
    @Deprecated
    private final ConfigurationValue<Boolean> mSupportDefaultUhdDisplayMode =
            newBooleanConfigValue("supportDefaultUhdDisplayMode", false, ConfigType.SERVER);

    /** The time -- in hours -- before offline licenses expire that we show a warning. */
    private final ConfigurationValue<Long> mOfflineLicenseWarningHours =
            newLongConfigValue("offlineLicenseWarningHours", TimeUnit.DAYS.toHours(7), ConfigType.SERVER);

    /**
     * If true, the preparation of playback features is delayed until after the start of the
     * activity that is playing the video.
     */
    private final ConfigurationValue<Boolean> mDelayPreparingPlaybackFeaturesUntilOnStarted =
          newBooleanConfigValue("playback_delayPreparingPlaybackFeaturesUntilOnStarted_2", true, ConfigType.SERVER);

    /** True to enable PIP feature. False to disable. */
    private final ConfigurationValue<Boolean> mIsPIPEnabled =
            newBooleanConfigValue("playback_isPIPEnabled", true, ConfigType.SERVER);

    /** True to enable PIP multiwindow feature. False to disable. */
    private final ConfigurationValue<Boolean> mIsMultiWindowSupported =
            newBooleanConfigValue("playback_isMultiWindowSupported", true, ConfigType.SERVER);

    /** True to enable PIP mode on ActivityStop. False to disable. */
    private final ConfigurationValue<Boolean> mTriggerPIPOnMultiasking =
            newBooleanConfigValue("playback_triggerPIPOnMultitasking", true, ConfigType.SERVER);

    /**
     * Off by default. Only read by isPlaybackBackgroundBlack.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackBackgroundBlack =
            newBooleanConfigValue("playback_isBackgroundBlack", false, ConfigType.SERVER);

    /**
     * Defaults to THIRD_PARTY, so all the family-specific checks are false until the server sets
     * another family.
     */
    private final ConfigurationValue<DeviceFamily> mDeviceFamily =
            newEnumConfigValue("playback_deviceFamily", DeviceFamily.THIRD_PARTY, DeviceFamily.class, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsThirdPartyClientMediaCommandFeatureEnabled =
            newBooleanConfigValue("playback_isThirdPartyClientMediaCommandFeatureEnabled", true, ConfigType.SERVER);

    /**
     * Off by default. Only read by shouldUseFeatureAsFallbackVMT.
     */
    private final ConfigurationValue<Boolean> mShouldUseFeatureAsFallbackVMT =
            newBooleanConfigValue("shouldUseFeatureAsFallbackVMT", false, ConfigType.SERVER);

    /** List of lcid prefixes that we are expecting to see. */
    private final ConfigurationValue<Set<String>> mValidLcidPrefixList =
            newStringSetConfigValue("validLcidPrefixList", "amzn1.dv.lcid", ",", ConfigType.SERVER);

    /**
     * If true, isPlaying will be true during the time period between play/pause in multi asset player.
     */
    private final ConfigurationValue<Boolean> mIsPlayingTrueDuringLoad =
            newBooleanConfigValue("playback_isPlayingTrueDuringLoad", true, ConfigType.SERVER);

    /**
     * Gate for the embedded playback feature.
     */
    private final ConfigurationValue<Boolean> mIsEmbeddedPlaybackEnabled =
            newBooleanConfigValue("playback_isEmbeddedPlaybackEnabled", false, ConfigType.SERVER);

    /**
     * List of content url types that support UpdateStreamRequest.
     */
    private final ConfigurationValue<Set<String>> mUpdateStreamUrlTypeSupportSet =
          newStringSetConfigValue("playback_upddateStreamUrlTypeSupportSet", String.format("%s;%s", UrlType.CONTENT, UrlType.LIVE), ";", ConfigType.SERVER);

    /** If true, we will request for mediacache and play Live content from it. */
    private final ConfigurationValue<Boolean> mIsLiveCacheEnabled =
            newBooleanConfigValue("playback_isLiveCacheEnabled_2", false, ConfigType.SERVER);

    /** If true, we will enable the ability to play from mediacache using weblab. */
    private final ConfigurationValue<Boolean> mIsLiveCacheWeblabEnabled =
            newBooleanConfigValue("playback_isLiveCacheWeblabEnabled_2", false, ConfigType.SERVER);

    /** If true, the playback UI will enter an immersive mode. */
    private final ConfigurationValue<Boolean> mIsImmersiveModeEnabled =
            newBooleanConfigValue("playback_isImmersiveModeEnabled", false, ConfigType.SERVER);

    /**
     * If true, PlaybackActivity will maintain a single Surface to draw video into and use a
     * hot-swap strategy to connect/disconnect the {@link android.view.Surface} to the player.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackActivityVideoSurfaceHotSwapEnabled =
            newBooleanConfigValue("playbackActivity_isVideoSurfaceHotSwapEnabled", false, ConfigType.SERVER);
    /** Whether the playback surface should use secure (protected) rendering. */
    private final ConfigurationValue<Boolean> mIsSecurePlaybackSurfaceEnabled =
            newBooleanConfigValue("playback_isSecurePlaybackSurfaceEnabled", true, ConfigType.SERVER);

    /**
     * Retrieve an instance of the PlaybackConfig singleton.
     * @return the config object
     */
    public static final PlaybackConfig getInstance() {
        // Every caller shares this one instance, created lazily by SingletonHolder.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Captured once at construction. Used to decide WAN capability for the quality defaults and
     * the WiFi override.
     */
    @Nonnull private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Owned by this config. setIsWANStreamingEnabledByUser is its only trigger in this class.
     */
    @Nonnull private final PreferenceChangeListenerProxy mPreferenceChangeListenerProxy;

    /**
     * Instantiates a new playback config.
     */
    PlaybackConfig() {
        // Registers this config's values under the name aiv.PlaybackConfig.
        super("aiv.PlaybackConfig");
        // The manager singleton must be obtainable when this config is first created.
        mNetworkConnectionManager = NetworkConnectionManager.getInstance();
        mPreferenceChangeListenerProxy = new PreferenceChangeListenerProxy();
    }

    /**
     * The minimum amount of time in seconds a user needs to be able to watch the content
     * before we allow switching streams.
     *
     * @return the minimum ready to watch for screen switch value, in seconds
     */
     public int getMinimumReadyToWatchForScreenSwitchSeconds() {
        return mMinimumReadyToWatchForScreenSwitchSeconds.getValue();
     }

     /**
      * The amount of time in seconds that we need to complete a stream request from the manifest service.
      * @return the amount of time it takes to calculate a new stream
      */
     public int getStreamSwitchCalculationTimeSeconds() {
         return mStreamSwitchCalculationTime.getValue();
     }

    /**
     * The period in which we send a streaming update request.
     *
     * @return the update period for streaming, in milliseconds
     */
    public long getUpdateStreamDefaultDurationMillis() {
        // The server value is in minutes. The default 6 becomes 360000 ms, and TimeUnit saturates
        // at Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MINUTES.toMillis(mUpdateStreamPeriod.getValue());
    }

    /**
     * Retrieve playback monitor delay in milliseconds
     *
     * @return playback monitor delay
     */
    public int getPlaybackMonitorDefaultDelayMillis() {
        return mPlaybackMonitorDefaultDelay.getValue();
    }

    /**
     * Retrieve default timer interval value in milliseconds
     *
     * @return persistence update interval
     */
    public long getPlaybackPersistenceUpdateIntervalMillis() {
        return mPlaybackPersistenceUpdateIntervalMillis.getValue();
    }

    /**
     * Retrieves the allowed maximum buffer duration in millisecond on WAN.
     * @return the maximum buffer-ahead time, in milliseconds.
     */
    public long getWANMaxBufferAheadTimeAllowedMillis() {
        return mWanPlaybackMaxBufferAheadTimeAllowedMillis.getValue();
    }

    /**
     * Retrieves the allowed minimum buffer duration in millisecond on WAN.
     * @return the minimum buffer-ahead time, in milliseconds.
     */
    public long getWANMinBufferAheadTimeAllowedMillis() {
        return mWanPlaybackMinBufferAheadTimeAllowedMillis.getValue();
    }

    /**
     * Retrieve the desired wait time in millisecond between WAN buffering threshold checks.
     * @return the delay between buffer-ahead threshold checks, in milliseconds.
     */
    public long getWANDelayTimeBetweenBufferAheadThresholdCheckMillis() {
        return mWanPlaybackDelayBetweenBufferAheadThresholdCheckMillis.getValue();
    }

    /**
     * Poll interval for getting time data, in milliseconds.
     *
     * @return the time data poll interval, in milliseconds.
     */
    public long getTimeDataPollMillis() {
        return mTimeDataPollMillis.getValue();
    }


    /**
     * This method will get the duration used to show a volume slider when user presses hardware volume keys.
     * Duration is configured through {@code mVolumeSliderVisibleDuration} value.
     *
     * @return the amount of time in milliseconds to show volume slider.
     */
    public long getVolumeSliderVisibileDurationMillis() {
        return mVolumeSliderVisibleDuration.getValue();
    }

    /**
     * This method will get the duration used to show the subtitle indicator icon.
     * Duration is configured through {@code mSubtitleVisibleDuration} value.
     *
     * @return the amount of time in milliseconds to show subtitle indicator icon.
     */
    @Deprecated
    public long getSubtitleVisibleDurationMillis() {
        return mSubtitleVisibleDuration.getValue();
    }

    /**
     * Returns how long before the end of the content the Prime video upsell is displayed, in ms.
     * Content types other than movies use the TV value.
     */
    public long getPrimeUpsellDisplayTimeFromEndMillis(final ContentType contentType) {
        // Any content type that is neither movie nor episode is reported as invalid but still
        // handled below.
        Preconditions2.checkArgumentWeakly(ContentType.isEpisode(contentType) || ContentType.isMovie(contentType),
                                           "Invalid ContentType %s, falling back to Episode", contentType);
        // Only movies use the movie value (240000 ms by default). Everything else, including
        // invalid types, uses the TV value (29000 ms by default).
        if (ContentType.isMovie(contentType)) {
            return mPrimeUpsellDisplayTimeFromEndMovieMillis.getValue();
        } else {
            return mPrimeUpsellDisplayTimeFromEndTvMillis.getValue();
        }
    }

    /**
     * Returns the maximum number of unexpected buffering allowed.
     */
    public int getMaxNumberOfUnexpectedBufferingAllowed() {
        return mMaxNumberOfUnexpectedBufferingAllowed.getValue();
    }

    /**
     * Returns the minimum amount of time in milliseconds where we need to ensure that there is no
     * unexpected buffering during playblack.
     */
    public long getMinRequiredTimeWithoutBufferingMillis() {
        return mMinRequiredTimeWithoutBufferingMillis.getValue();
    }

    /**
     * Return the buffering duration threshold in milliseconds. If buffering time exceeds this
     * amount we can present messaging to user that playback is slow.
     *
     * @return the buffering duration threshold in milliseconds.
     */
    public long getBufferingThresholdMillis() {
        return mBufferingThresholdMillis.getValue();
    }

    /**
     * Return the playback delay threshold in milliseconds. If a play request times out for longer than
     * this amount we can present messaging to user that playback is slow.
     *
     * @return the playback delay threshold in milliseconds.
     */
    public long getPlaybackDelayedThresholdMillis() {
        return mPlaybackDelayedThresholdMillis.getValue();
    }

    /**
     * Return the amount of time in milliseconds to delay before showing player spinner.
     *
     * @return the delay before showing spinner.
     */
    public long getSpinnerDelayMillis() {
        return mSpinnerDelayMillis.getValue();
    }

    public long getSkipBackDistanceMillis() {
        // The long is narrowed to int and widened back. A configured value above Integer.MAX_VALUE
        // wraps around, while the 10000 ms default passes unchanged.
        return mSkipBackDistanceMillis.getValue().intValue();
    }

    public long getSkipForwardDistanceMillis() {
        // Same int narrowing as the skip-back distance. For example, 10000 ms stays 10000.
        return mSkipForwardDistanceMillis.getValue().intValue();
    }

    public boolean getShouldTeardownPlaybackOnSleep() {
        return mShouldTeardownPlaybackOnSleep.getValue();
    }

    /**
     * Return flag indicating display of season offers.
     *
     * @return flag indicating display of Buy Season offers when user initiates a purchase request.
     */
    public boolean shouldDisplaySeasonOffers() {
        return mShouldDisplaySeasonOffers.getValue();
    }

    /**
     * Get the delay duration for the standard player controls fade-away.
     *
     * @return The duration of playback controls fade-away timeout in milliseconds.
     */
    public long getPlaybackControlsFadeTimeout() {
        return mPlaybackControlsFadeTimeoutMillis.getValue();
    }

    /**
     * When video playback is paused, the video player will exit after this much time.
     *
     * @return the amount of time to wait, in milliseconds before exiting playback when it is paused
     */
    public long getExitPlaybackAfterPauseMillis() {
        return mExitPlaybackAfterPauseMillis.getValue();
    }

    /**
     * This value will configure the threshold when player assumes auto-seek to live
     * is not available.
     *
     * @return the time window in milliseconds
     */
    public long getLiveUnavailableTimeWindowMillis() {
        return mLiveAutoSeekUnavailableMillis.getValue();
    }

    /**
     * @param isEnabled True if streaming over WAN should be enabled,
     *                  false if WAN streaming should be disabled
     */
    public void setIsWANStreamingEnabledByUser(final boolean isEnabled) {
        final boolean isDisabled = !isEnabled;
        // The comparison must read the stored value before updateValue below. Reversing the order
        // would make the values always equal, and listeners would never be notified.
        final boolean isDifferentPreference = !mIsWANStreamingDisabledByUser.getValue().equals(isDisabled);
        mIsWANStreamingDisabledByUser.updateValue(isDisabled);

        // Listeners fire only on an actual change, so repeated calls with the same value,
        // including the write-back in isWANMobileVideoEnabled, stay silent.
        if (isDifferentPreference) {
            mPreferenceChangeListenerProxy.onWANStreamingPreferenceChanged();
        }
    }

    /**
     * @return True if streaming over WAN is enabled by the user, false otherwise
     */
    public boolean isWANMobileVideoEnabled() {
        // An int read is used because the legacy value is only compared with the sentinel and with
        // WIFI_ONLY.
        int quality = mLegacyStreamingQuality.getValue();

        if (quality == LEGACY_QUALITY_UNSET) {
            // With no legacy value, the user's WAN choice falls back to the server default. It is
            // then written back through the setter, so listeners are notified whenever the
            // resolved value differs from what the plain getValue() reports.
            final boolean isEnabled = !mIsWANStreamingDisabledByUser.getValue(mIsWANStreamingDisabledByUserDefaultValue.getValue());
            setIsWANStreamingEnabledByUser(isEnabled);
            return isEnabled;
        }

        // Only the legacy value 3 (WIFI_ONLY) makes the fallback "disabled". Legacy 0, 1, 2 or any
        // other number leave WAN enabled unless the stored choice says otherwise. The legacy value
        // only supplies the fallback passed to getValue.
        final boolean isDisabled = quality == LEGACY_QUALITY_WIFI_ONLY;
        return !mIsWANStreamingDisabledByUser.getValue(isDisabled);
    }

    /**
     * This flag determines whether we must enforce system volume key events to be directed to our MediaSession.
     */
    public boolean shouldEnforceSystemKeyEvents() {
        return mShouldEnforceSystemKeyEvents.getValue();
    }

    /** A boolean to indicate whether we should check the phone status on ready to watch and delay starting the video. */
    public boolean shouldCheckPhoneStatusOnPlayback() {
        return mShouldCheckPhoneStatusOnPlayback.getValue();
    }

    /**
     * This flag determines whether or not we show Live content in our app.
     */
    public boolean isLiveStreamEnabled() {
        return mLiveStreamSupported.getValue();
    }

    /**
     * Integer indicating number of shifts to use for video quality snapshot aggregation.
     */
    public int getPlaybackVideoQualityAggregatorShiftsToReport() {
        return mPlaybackVideoQualityAggregatorShiftsToReport.getValue();
    }

    /**
     * Listener that will be notified whenever any preference that can affect streaming quality
     * is changed by the user.
     */
    public interface StreamingPreferenceChangeListener {
        void onWANStreamingPreferenceChanged();
    }

    /**
     * Adds a listener to the list of listeners that will be notified whenever streaming preferences are changed.
     */
    public void addPreferenceChangeListener(@Nonnull final StreamingPreferenceChangeListener listener) {
        // Null listeners throw NullPointerException here instead of failing later during
        // notification.
        Preconditions.checkNotNull(listener, "listener");

        mPreferenceChangeListenerProxy.addListener(listener);
    }

    /**
     * Removes a listener from the list of listeners that will be notified whenever streaming preferences are changed.
     */
    public void removePreferenceChangeListener(@Nonnull final StreamingPreferenceChangeListener listener) {
        // Null is rejected just as on add.
        Preconditions.checkNotNull(listener, "listener");

        mPreferenceChangeListenerProxy.removeListener(listener);
    }

    /**
     * @return The user's preferred streaming quality setting.
     */
    public StreamingConnectionSetting getStreamingQuality() {
        // Serves as the fallback of last resort for the account and server quality values below.
        StreamingConnectionSetting defaultQuality;

        switch (mLegacyStreamingQuality.getValue()) {
            case LEGACY_QUALITY_GOOD:
                defaultQuality = StreamingConnectionSetting.GOOD;
                break;
            case LEGACY_QUALITY_BETTER:
                defaultQuality = StreamingConnectionSetting.BETTER;
                break;
            case LEGACY_QUALITY_BEST:
                defaultQuality = StreamingConnectionSetting.BEST;
                break;
            case LEGACY_QUALITY_UNSET:
            // An unset legacy value and any legacy number without its own case land here. That
            // includes 3 (WIFI_ONLY), since quality and WAN enablement are separate settings.
            default:
                // Devices that can use WAN default to the server value (GOOD unless overridden).
                // Other devices default to BEST. A server number matching no setting falls back to
                // BEST.
                final int weblabQuality = mNetworkConnectionManager.canDeviceSupportWAN()
                        ? mStreamingQualityDefaultForWanDevice.getValue()
                        : mStreamingQualityDefaultForNonWanDevice.getValue();

                defaultQuality = getDefaultMobileStreamingQuality(weblabQuality, STREAMING_CONNECTION_SETTING_FALLBACK);
        }

        // Fallbacks resolve in this order: the user's account value, then the server default
        // value, then the legacy/device default computed above.
        final int quality = mStreamingQuality.getValue(mStreamingQualityDefaultValue.getValue(defaultQuality.getValue()));
        // This writes the resolved number back to the account setting on every read, before it is
        // mapped to an enum below.
        setStreamingQuality(StreamingConnectionSetting.fromInt(quality));
        // Returns defaultQuality when the stored number matches no StreamingConnectionSetting, so
        // callers always get a non-null setting.
        return getQualityOrDefault(quality, defaultQuality);
    }

    /**
     * Returns absent when there is no connection, or when WAN streaming is off on WAN. Otherwise
     * it returns the quality to use on that network.
     */
    public Optional<StreamingConnectionSetting> getStreamingQualityForNetwork(@Nonnull final NetworkType networkType) {
        Preconditions.checkNotNull(networkType, "networkType");

        // With no connection there is nothing to stream, so no quality is offered.
        if (networkType == NetworkType.NO_CONNECTION) {
            return Optional.absent();
        }

        if (networkType == NetworkType.WAN) {
            // On WAN the result is absent when the user has turned WAN streaming off. Evaluating
            // this may also write back the WAN preference.
            return isWANMobileVideoEnabled()
                    ? Optional.of(getStreamingQuality())
                    : Optional.<StreamingConnectionSetting>absent();
        } else {
            // On any other network, BEST is forced only when the device can use WAN and the user
            // wants highest quality on WiFi. Devices without WAN support always get the user's
            // quality. Short-circuiting means the WiFi preference is read, and written back, only
            // for WAN-capable devices.
            return mNetworkConnectionManager.canDeviceSupportWAN() && shouldUseHighestQualityOnWifi()
                    ? Optional.of(StreamingConnectionSetting.BEST)
                    : Optional.of(getStreamingQuality());
        }
    }

    public boolean shouldNotifyWanStreaming() {
        return mNotifyAboutWANStreaming.getValue();
    }

    /**
     * Only the stored flag changes, and no preference listener is notified.
     */
    public void setShouldNotifyWanStreaming(boolean shouldNotifyWanStreaming) {
        mNotifyAboutWANStreaming.updateValue(shouldNotifyWanStreaming);
    }

    /**
     * The first setting whose number equals quality wins. Any unmatched number, including the
     * legacy sentinel, yields defaultQuality.
     */
    @Nonnull
    private StreamingConnectionSetting getQualityOrDefault(final int quality,
                                                           @Nonnull final StreamingConnectionSetting defaultQuality)
    {
        Preconditions.checkNotNull(defaultQuality, "defaultQuality");

        for (final StreamingConnectionSetting setting : StreamingConnectionSetting.values()) {
            if (setting.getValue() == quality) {
                return setting;
            }
        }
        return defaultQuality;
    }

    /**
     * Sets the user's preferred streaming quality.
     */
    public void setStreamingQuality(@Nonnull final StreamingConnectionSetting quality) {
        // Null throws NullPointerException. The stored form is the setting's int value, not the
        // enum.
        Preconditions.checkNotNull(quality, "quality");

        mStreamingQuality.updateValue(quality.getValue());
    }

    /**
     * @return True if the user wants to use the highest quality when they're on WiFi, false otherwise
     */
    public boolean shouldUseHighestQualityOnWifi() {
        // The account value falls back to the server default, and the result is written back on
        // every read.
        boolean useHighestQuality = mUseHighestQualityWhenOnWifi.getValue(mUseHighestQualityWhenOnWifiDefaultValue.getValue());
        setUseHighestQualityOnWifi(useHighestQuality);
        return useHighestQuality;
    }

    /**
     * If true, then we will use the best possible streaming quality when
     * the device is using a WiFi connection.
     *
     * @param highestQualityOnWifi True if we should use the best possible streaming quality
     *                             while the device is using a WiFi connection
     */
    public void setUseHighestQualityOnWifi(final boolean highestQualityOnWifi) {
        mUseHighestQualityWhenOnWifi.updateValue(highestQualityOnWifi);
    }

    /**
     * @return True if the user has seen the notification about the new streaming feature, false otherwise.
     */
    public boolean hasSeenFirstTimeStreamingNotification() {
        return mHasSeenFirstTimeStreamingNotification.getValue();
    }

    /**
     * Called once the first time streaming notification has been displayed,
     * so that we don't show it again in the future.
     */
    public void onFirstStreamNotificationShown() {
        // Nothing in this class sets the flag back to false, so the notification stays suppressed
        // after the first showing.
        mHasSeenFirstTimeStreamingNotification.updateValue(true);
    }

    /**
     * Tells us whether we should prioritize freeing up the cache at the title level.
     */
    public boolean playback_reactiveCacheTornDownTitle() {
        return playback_reactiveCacheTornDownTitle.getValue();
    }

    /**
     * Tells us whether we should prioritize freeing up the cache at the title level, but only
     * for FireTV
     */
    public boolean playback_reactiveCacheTornDownTitleKFT() {
        return playback_reactiveCacheTornDownTitleKFT.getValue();
    }

    /**
     * Same lookup as getQualityOrDefault. A server number matching no setting yields
     * defaultQuality, and on duplicate numbers the first declared setting wins.
     */
    private StreamingConnectionSetting getDefaultMobileStreamingQuality(final int value,
                                                                        @Nonnull final StreamingConnectionSetting defaultQuality) {
        StreamingConnectionSetting streamingQualityDefault = defaultQuality;

        for (final StreamingConnectionSetting quality : StreamingConnectionSetting.values()) {
            if (quality.getValue() == value) {
                streamingQualityDefault = quality;
                break;
            }
        }
        return streamingQualityDefault;
    }

    /**
     * Check whether to skip Hdcp checking.
     *
     * @return the boolean based on server config
     */
    @Deprecated
    public boolean shouldSkipHdcpChecking() {
        return mShouldSkipHdcpChecking.getValue();
    }

    /**
     * Check whether we should show the streaming notification when video playback starts.
     *
     * @return the boolean based on server config
     */
    public boolean shouldShowStreamingNotification() {
        return mShouldShowStreamingNotification.getValue();
    }

    /**
     * Check whether we should show the audio format change dialog.
     *
     * @return the boolean based on server config
     */
    public boolean shouldShowAudioFormatChangeDialog() {
        return mShouldShowAudioFormatChangeDialog.getValue();
    }

    /**
     * Check whether we should show the offline delayed start dialog.
     *
     * @return the boolean based on server config
     */
    public boolean shouldShowOfflineDelayedStartDialog() {
        return mShouldShowOfflineDelayedStartDialog.getValue();
    }

    /**
     * @return a boolean based on wheter the device supports the default UHD mode.
     */
    @Deprecated
    public boolean supportDefaultUhdDisplayMode() {
        return mSupportDefaultUhdDisplayMode.getValue();
    }

    /**
     * Peculiar devices might not support the currently published refresh rate for UHD contents.
     * In this case, the system default display mode is preferred.
     */
    @Deprecated
    public boolean isMismatchedUhdFrameRateSupported() {
        return mIsMismatchedUhdFrameRateSupported.getValue();
    }

    /**
     * @return How many hours before an offline license expires that we should display
     * a warning minibanner.
     */
    public long getOfflineLicenseWarningHours() {
        return mOfflineLicenseWarningHours.getValue();
    }

    /**
     * @return whether or not we should hold a wake lock during the playback initialization spinner.
     */
    public boolean shouldHoldWakeLockDuringInitializationSpinner() {
        return mShouldHoldWakeLockDuringInitializationSpinner.getValue();
    }

    /**
     * @return True if the preparation of playback features should run until after the playback activity has
     * started
     */
    public boolean shouldDelayPreparingPlaybackFeaturesUntilOnStarted() {
        return mDelayPreparingPlaybackFeaturesUntilOnStarted.getValue();
    }

    /**
     * @return Whether the PIP feature is enabled/disabled
     */
    public boolean isPIPEnabled() {
        return mIsPIPEnabled.getValue();
    }

    /**
     * @return Whether the PIP multiwindow feature is enabled/disabled
     */
    public boolean isMultiWindowSupported() {
        return mIsMultiWindowSupported.getValue();
    }

    /**
     * @return Whether the PIP mode on ActivityStop feature is enabled/disabled
     */
    public boolean triggerPIPOnMultitasking() {
        return mTriggerPIPOnMultiasking.getValue();
    }

    /**
     * The comparison is against the server-supplied family, not the device the app actually runs
     * on.
     */
    public boolean isThirdParty() {
        return mDeviceFamily.getValue().equals(DeviceFamily.THIRD_PARTY);
    }

    public boolean isFireTv() {
        return mDeviceFamily.getValue().equals(DeviceFamily.FIRE_TV);
    }

    public boolean isFireTablet() {
        return mDeviceFamily.getValue().equals(DeviceFamily.FIRE_TABLET);
    }

    public boolean isEcho() {
        return mDeviceFamily.getValue().equals(DeviceFamily.ECHO);
    }

    /**
     * True for every family except THIRD_PARTY, given the four values of DeviceFamily.
     */
    public boolean isAmazonDevice() {
        return isFireTv() || isFireTablet() || isEcho();
    }

    public boolean isPlaybackBackgroundBlack() {
        return mIsPlaybackBackgroundBlack.getValue();
    }

    /**
     * @return Whether the feature for invoking Video Media Toolkit is enabled/disabled
     */
    public boolean isThirdPartyClientMediaCommandFeatureEnabled() {
        return mIsThirdPartyClientMediaCommandFeatureEnabled.getValue();
    }

    /**
     * @return True to use feature as the fallback when VMT is unavailable.
     */
    public boolean shouldUseFeatureAsFallbackVMT() {
        return mShouldUseFeatureAsFallbackVMT.getValue();
    }

    public boolean isLcid(@Nullable final String lcid) {
        // Null is treated as "not an lcid" rather than throwing.
        if (lcid == null) {
            return false;
        }

        // Any prefix match is enough. An empty prefix set makes every non-null string false. The
        // server list is split on commas.
        for (String prefix : mValidLcidPrefixList.getValue()) {
            if (lcid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public boolean isIsPlayingTrueDuringLoad() {
        return mIsPlayingTrueDuringLoad.getValue();
    }

    public boolean isEmbeddedPlaybackEnabled() {
        return mIsEmbeddedPlaybackEnabled.getValue();
    }

    /**
     * Null urlType throws NullPointerException.
     */
    public boolean shouldSupportUpdateStream(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");

        // Entries are compared case-insensitively with urlType.toString(). An empty set means no
        // type supports update streams.
        for (String urlTypeSupported : mUpdateStreamUrlTypeSupportSet.getValue()) {
            if (urlTypeSupported.equalsIgnoreCase(urlType.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If true, we will request for mediacache and play Live content from it.
     */
    public boolean isLiveCacheEnabled() {
        // When the weblab gate is on, mIsLiveCacheEnabled is ignored entirely.
        if (mIsLiveCacheWeblabEnabled.getValue()) {
            // The lookup result is cast, so any registered object other than a MobileWeblab under
            // this key throws ClassCastException.
            final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_LIVE_CACHE_218057");
            // A missing weblab disables the live cache. Every treatment except C enables it.
            return weblab != null && weblab.getCurrentTreatment() != WeblabTreatment.C;
        }
        return mIsLiveCacheEnabled.getValue();
    }

    /**
     * If true, the playback UI will enter an immersive mode.
     *
     * Immersive mode is only available in API level 19+, so this method also returns false
     * if the SDK level is not satisfied.
     */
    public boolean isImmersiveModeEnabled() {
        // The SDK check comes first, so the server flag is never consulted below API 19, where
        // immersive mode does not exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && mIsImmersiveModeEnabled.getValue();
    }

    /**
     * Returns True if PlaybackActivity should maintain a single Surface to draw video to, and
     * connect/disconnect the player's surface in a hot-swappable fashion.
     */
    public boolean isPlaybackActivityVideoSurfaceHotSwapEnabled() {
        return mIsPlaybackActivityVideoSurfaceHotSwapEnabled.getValue();
    }

    /**
     * Returns True if the playback surface should use secure (protected) rendering.
     */
    public boolean isSecurePlaybackSurfaceEnabled() {
        return mIsSecurePlaybackSurfaceEnabled.getValue();
    }

    /**
     * Forwards streaming preference changes to all registered listeners.
     */
    private static class PreferenceChangeListenerProxy extends SetListenerProxy<StreamingPreferenceChangeListener>
                                                       implements StreamingPreferenceChangeListener {
        /**
         * Propagates one preference change to every listener registered through
         * addPreferenceChangeListener.
         */
        @Override
        public void onWANStreamingPreferenceChanged() {
            // Each listener is called in turn on the calling thread. An exception from one stops
            // delivery to the rest.
            for (StreamingPreferenceChangeListener listener : getListeners()) {
                listener.onWANStreamingPreferenceChanged();
            }
        }
    }

    /**
     * Order and names are part of the server contract for playback_deviceFamily. The device checks
     * above rely on exactly these four values.
     */
    private enum DeviceFamily {
        FIRE_TV,
        FIRE_TABLET,
        ECHO,
        THIRD_PARTY;
    }

    /**
     * SingletonHolder is loaded on the first execution of {@code getInstance()} or the first access to {@code SingletonHolder.INSTANCE},
     * not before.
     */
    private static class SingletonHolder {
        /**
         * The JVM initialises this holder on first access and guarantees it happens once, even
         * across threads, so no locking is needed.
         */
        private static final PlaybackConfig INSTANCE = new PlaybackConfig();
    }
}
